/*
 * Top-level request: an optional header followed by an optional body; either is null when its
 * element is absent.
 */
package app.message;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(elements = {"messageHeader", "requestBody"})
public class RequestMessage {
    @Element(required = false)
    public MessageHeader messageHeader;
    @Element(required = false)
    public RequestBody requestBody;

}

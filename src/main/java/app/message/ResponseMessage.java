/*
 * Top-level response carrying only an optional message header.
 */
package app.message;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(elements = {"messageHeader"})
public class ResponseMessage {

    @Element(required = false)
    public MessageHeader messageHeader;
}

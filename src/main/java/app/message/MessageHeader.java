/*
 * Carries the header fields of request and response messages, all optional string attributes, with
 * creation date and checksum kept as plain text.
 */
package app.message;

import org.simpleframework.xml.Attribute;

public class MessageHeader {

    @Attribute(required = false)
    public String version;
    @Attribute(required = false)
    public String identifier;
    @Attribute(required = false)
    public String creationDate;
    @Attribute(required = false)
    public String sourceId;
    @Attribute(required = false)
    public String targetId;
    @Attribute(required = false)
    public String checksum;


}

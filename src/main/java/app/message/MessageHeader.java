package app.message;

import n6.a_2;

/**
 * Every header field is a plain string, creationDate included; no format is enforced here.
 */
public class MessageHeader {

    @a_2
    public String version;
    @a_2
    public String identifier;
    @a_2
    public String creationDate;
    @a_2
    public String sourceId;
    @a_2
    public String targetId;
    @a_2
    public String checksum;


}

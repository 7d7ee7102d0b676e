package app.message;

import n6.d_2;
import n6.m;

/**
 * Both fields start null; nothing in this class fills them.
 */
@m(elements = {"messageHeader", "requestBody", "securityTrailer"})
public class RequestMessage {
    @d_2
    public MessageHeader messageHeader;
    @d_2
    public RequestBody requestBody;

}

package app.message;

import n6.d_2;
import n6.m;

/**
 * Holds only a header, and that field starts null.
 */
@m(elements = {"messageHeader", "responseBody", "securityTrailer"})
public class ResponseMessage {

    @d_2
    public MessageHeader messageHeader;
}

package app.message;

import n6.a_2;

/**
 * A single key/value pair; Customer and MeanOfPaymentData each hold lists of these.
 */
public class PersonDetail {
    @a_2
    public String key;
    @a_2
    public String value;

}

package app.message;

import n6.a_2;

/**
 * A value paired with a code; TransactionIdentifierData holds two of these.
 */
public class Identifier {
    @a_2
    public String value;
    @a_2
    public String code;
}

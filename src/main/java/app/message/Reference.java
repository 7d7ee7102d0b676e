package app.message;

import n6.a_2;

/**
 * Same shape as Identifier: a value paired with a code.
 */
public class Reference {
    @a_2
    public String value;
    @a_2
    public String code;
}

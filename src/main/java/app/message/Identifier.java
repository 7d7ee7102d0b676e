/*
 * Holds an identifier as optional value and code XML attributes.
 */
package app.message;

import org.simpleframework.xml.Attribute;

public class Identifier {
    @Attribute(required = false)
    public String value;
    @Attribute(required = false)
    public String code;
}

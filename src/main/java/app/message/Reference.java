/*
 * Holds a value and code pair, used by Filter as one condition.
 */
package app.message;

import org.simpleframework.xml.Attribute;

public class Reference {
    @Attribute(required = false)
    public String value;
    @Attribute(required = false)
    public String code;
}

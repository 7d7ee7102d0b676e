/*
 * Holds one key/value pair describing a person, both optional attributes.
 */
package app.message;

import org.simpleframework.xml.Attribute;

public class PersonDetail {
    @Attribute(required = false)
    public String key;
    @Attribute(required = false)
    public String value;

}

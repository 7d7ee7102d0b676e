/*
 * Describes a named, typed property with a value attribute, plus any number of inline item
 * children.
 */
package app.message;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Property {
    @Attribute(required = false)
    public String value;
    @Attribute(required = false)
    public String type;
    @Attribute(required = false)
    public String name;
    /**
     * Element type is Object, so items of any type are accepted.
     */
    @ElementList(inline = true, required = false, entry = "item")
    private List<Object> items = new ArrayList<>();
}

/*
 * Maps a customer element with Simple XML: title, full name and email as optional attributes, then
 * an optional property child and repeated personDetails entries, in the order set by @Order.
 */
package app.message;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements = {"property", "personDetails"})
public class Customer {

    @Attribute(required = false)
    public String title;
    @Attribute(required = false)
    public String fullName;
    @Attribute(required = false)
    public String email;
    @Element(required = false)
    public Property property;

    // Inline, so each detail is a direct personDetails child with no wrapper element.
    @ElementList(inline = true, required = false, entry = "personDetails")
    public List<PersonDetail> details = new ArrayList<>();

}

/*
 * Holds one search filter: an optional operator applied to a list of inline condition references,
 * written with the operator before the conditions.
 */
package app.message;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements = {"operator", "condition"})
public class Filter {

    @Element(required = false)
    public FilterOperator operator;

    @ElementList(inline = true, required = false, entry = "condition")
    public List<Reference> conditions = new ArrayList<>();
}

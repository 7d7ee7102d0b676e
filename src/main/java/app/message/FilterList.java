/*
 * Wraps any number of filters, each written as an inline filter child element.
 */
package app.message;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class FilterList {

    @ElementList(inline = true, required = false, entry = "filter")
    public List<Filter> filters = new ArrayList<>();


}

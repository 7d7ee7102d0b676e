/*
 * Describes a data query: a label, optional firstIndex and lastIndex bounds as attributes, and an
 * optional filter list element.
 */
package app.message;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class SearchCriteria {

    @Attribute(required = false)
    public String label;
    @Attribute(required = false)
    public Integer firstIndex;
    @Attribute(required = false)
    public Integer lastIndex;

    @Element(required = false)
    public FilterList filterList;


}

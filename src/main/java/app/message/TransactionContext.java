/*
 * Holds the context of a transaction: label, description and amount as attributes, plus four
 * inline lists of value, name, code and tag strings.
 */
package app.message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class TransactionContext {
    @Attribute(required = false)
    public String label;
    @Attribute(required = false)
    public String description;
    /**
     * BigDecimal keeps the amount exact, with no binary rounding of decimal fractions.
     */
    @Attribute(required = false)
    public BigDecimal amount;

    /**
     * Each string becomes its own value child; names, codes and tags below follow the same
     * pattern.
     */
    @ElementList(inline = true, required = false, entry = "value")
    private List<String> values = new ArrayList<>();
    @ElementList(inline = true, required = false, entry = "name")
    private List<String> names = new ArrayList<>();
    @ElementList(inline = true, required = false, entry = "code")
    private List<String> codes = new ArrayList<>();
    @ElementList(inline = true, required = false, entry = "tag")
    private List<String> tags = new ArrayList<>();

}

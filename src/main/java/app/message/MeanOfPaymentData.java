/*
 * Groups the payment-means part of a transaction: inline meanOfPaymentList entries, an optional
 * property and inline personDetails, serialized in that order.
 */
package app.message;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements = {"meanOfPaymentList", "property", "personDetails"})
public class MeanOfPaymentData {
    // Element type is Object, so any entry type is accepted here.
    @ElementList(inline = true, required = false, entry = "meanOfPaymentList")
    public List<Object> meanOfPaymentList = new ArrayList<>();
    @Element(required = false)
    public Property property;
    @ElementList(inline = true, required = false, entry = "personDetails")
    private List<PersonDetail> personDetailsList = new ArrayList<>();

}

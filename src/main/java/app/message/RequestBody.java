/*
 * Holds the payload of a request: inline transactionDataList entries, written first, followed by
 * an optional getDataRequest element carrying the search criteria for a data query.
 */
package app.message;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements = {"transactionDataList", "getDataRequest"})
public class RequestBody {

    // transaction message list
    @ElementList(inline = true, required = false, entry = "transactionDataList")
    public List<Transaction> parts = new ArrayList<>();
    @Element(name = "getDataRequest", required = false)
    public SearchCriteria getDataRequest;

}

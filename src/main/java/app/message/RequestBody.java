package app.message;

import java.util.ArrayList;
import java.util.List;

import n6.d_2;
import n6.f_2;
import n6.m;

@m(elements = {"transactionDataList",
        "printInput", "adminData", "getDataRequest", "setDataRequest"})
public class RequestBody {

    // transaction message list
    @f_2(inline = true)
    public List<Transaction> parts = new ArrayList<>();
    // Despite its name, this holds search criteria rather than a transaction.
    @d_2
    public SearchCriteria transactionData;

}

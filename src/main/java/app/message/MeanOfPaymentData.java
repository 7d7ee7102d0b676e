package app.message;

import java.util.ArrayList;
import java.util.List;

import n6.d_2;
import n6.f_2;
import n6.m;

/**
 * Lists start empty; meanOfPaymentList holds untyped objects, so readers must cast each element.
 */
@m(elements = {"meanOfPaymentList", "property", "personDetails"})
public class MeanOfPaymentData {
    @f_2(inline = true)
    public List<Object> meanOfPaymentList = new ArrayList<>();
    @d_2
    public Property property;
    @f_2(inline = true)
    private List<PersonDetail> personDetailsList = new ArrayList<>();

}

package app.message;

import java.util.ArrayList;
import java.util.List;

import n6.a_2;
import n6.d_2;
import n6.f_2;
import n6.m;

@m(elements = {"property", "personDetails"})
public class Customer {

    @a_2
    public String title;
    @a_2
    public String fullName;
    @a_2
    public String email;
    @d_2
    public Property property;

    // details starts empty, so callers can add entries without a null check.
    @f_2(inline = true)
    public List<PersonDetail> details = new ArrayList<>();

}

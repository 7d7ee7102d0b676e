package app.message;

import java.util.ArrayList;
import java.util.List;

import n6.d_2;
import n6.f_2;
import n6.m;

/**
 * Each filter applies one operator to its list of conditions.
 */
@m(elements = {"field", "condition"})
public class Filter {

    @d_2
    public FilterOperator operator;

    @f_2(inline = true)
    public List<Reference> conditions = new ArrayList<>();
}

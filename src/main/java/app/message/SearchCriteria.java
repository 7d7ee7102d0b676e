package app.message;

import n6.a_2;
import n6.d_2;

/**
 * The Integer fields can be null, so either index may be left unset.
 */
public class SearchCriteria {

    @a_2
    public String label;
    @a_2
    public Integer firstIndex;
    @a_2
    public Integer lastIndex;

    @d_2
    public FilterList filterList;


}

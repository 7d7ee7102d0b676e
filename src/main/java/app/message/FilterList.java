package app.message;

import java.util.ArrayList;
import java.util.List;

import n6.f_2;

/**
 * The filter list starts empty, so having no filters is a valid state.
 */
public class FilterList {

    @f_2(inline = true)
    public List<Filter> filters = new ArrayList<>();


}

package app.message;

import java.util.ArrayList;
import java.util.List;

import n6.a_2;
import n6.f_2;

/**
 * The items list starts empty and holds untyped objects.
 */
public class Property {
    @a_2
    public String value;
    @a_2
    public String type;
    @a_2
    public String name;
    @f_2(inline = true)
    private List<Object> items = new ArrayList<>();
}

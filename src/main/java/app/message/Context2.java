package app.message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import n6.a_2;
import n6.f_2;

/**
 * The four lists start empty, so they are never null unless reassigned.
 */
public class Context2 {
    @a_2
    public String label;
    @a_2
    public String description;
    @a_2
    public BigDecimal amount;

    @f_2(inline = true)
    private List<String> values = new ArrayList<>();
    @f_2(inline = true)
    private List<String> names = new ArrayList<>();
    @f_2(inline = true)
    private List<String> codes = new ArrayList<>();
    @f_2(inline = true)
    private List<String> tags = new ArrayList<>();

}

/*
 * Names the comparison, ordering and grouping operators a filter can apply, each paired with the
 * exact text used for it on the wire.
 */
package app.message;

public enum FilterOperator {
    EQUALS("equals"), IN("in"),
    CONTAINS("contains"), STARTS_WITH("startsWith"),
    MATCH_BEGINING("matchBegining"), GREATER("greater"),
    GREATER_OR_EQUAL("greaterOrEqual"), LESS("less"),
    LESS_OR_EQUAL("lessOrEqual"), MIN("min"), MAX("max"),
    DIFFERENT("different"), ASC_ORDER("ascOrder"),
    DESC_ORDER("descOrder"), GROUP("group"),
    EQUALS_AFTER_GROUP("equalsAfterGroup"),
    DIFFERENT_AFTER_GROUP("differentAfterGroup"),
    IN_AFTER_GROUP("inAfterGroup");


    private final String text;

    FilterOperator(String text) {
        this.text = text;
    }

    /**
     * Returns the wire text, e.g. STARTS_WITH gives startsWith, not the constant name.
     */
    @Override
    public final String toString() {
        return text;
    }
}

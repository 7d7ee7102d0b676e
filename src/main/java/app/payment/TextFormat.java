package app.payment;

public enum TextFormat {

    TEXT("Text");
    private final String text;

    TextFormat(String text) {
        this.text = text;
    }

    /**
     * Returns the wire text rather than the constant name.
     */
    @Override
    public final String toString() {
        return text;
    }

}

package app.payment;

public enum LineEnding {

    LF("LF");
    private final String text;

    LineEnding(String text) {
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

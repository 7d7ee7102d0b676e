package model;

/** A currency: ISO alphabetic code, number of decimals and ISO numeric code. */
public class CurrencyInfo {

    private final String alpha;
    private final int fraction;
    private final int code;

    public CurrencyInfo(String alpha, int fraction, int code) {
        this.alpha = alpha;
        this.fraction = fraction;
        this.code = code;
    }

    public String getAlpha() {
        return alpha;
    }

    public int getFraction() {
        return fraction;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return alpha + "/" + code + "/" + fraction;
    }
}

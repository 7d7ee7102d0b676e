/*
 * Mutable holder for one string, read and written directly through value.
 */
package app.payment;

public final class Label {
    public String value;
}

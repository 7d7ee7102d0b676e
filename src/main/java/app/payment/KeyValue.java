/*
 * Contract for a read-only pair of a string key and a string value.
 */
package app.payment;

public interface KeyValue {

    String getKey();

    String getValue();
}

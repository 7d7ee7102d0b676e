/*
 * Reply fields: status starts as "-1" until set, while message and data start null.
 */
package app.payment;

public final class Reply {
    public String status = "-1";
    public String message;
    public String data;
}

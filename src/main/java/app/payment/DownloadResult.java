/*
 * Outcomes of an HTTP download; copyValues returns a fresh copy of the constants array.
 */
package app.payment;

public enum DownloadResult {
    CANCELLED,
    WRONG_URL,
    CONNECTION_FAILED,
    SUCCEEDED;

    public static DownloadResult[] copyValues() {
        return values().clone();
    }
}

/*
 * Holds what a terminal reports about itself. All six fields are public, final and set once by the
 * constructor, so a listener that receives it through forwardTerminalInfo reads them without
 * getters.
 */
package model;

/** The terminal's answer to a Status request. */
public class TerminalInformation implements Payload {

    public final String supplier;
    public final String model;
    public final String serialNumber;
    public final String clientVersion;
    public final String firmware;
    public final int offlineTransactionCount;

    public TerminalInformation(String supplier, String model, String serialNumber, String clientVersion,
                               String firmware, int offlineTransactionCount) {
        this.supplier = supplier;
        this.model = model;
        this.serialNumber = serialNumber;
        this.clientVersion = clientVersion;
        this.firmware = firmware;
        this.offlineTransactionCount = offlineTransactionCount;
    }
}

/*
 * Immutable answer to a login or password request, built once by its constructor, with result and
 * extendedResults passed on to BaseRequest. The currency list and the cli map are kept as the
 * references passed in.
 */
package model;

import java.util.List;
import java.util.Map;

/** The answer to a login (or to a password request): token, currencies, CLI and terminal facts. */
public class ServerResponse extends BaseRequest {

    public final String token;
    public final String newPassword;
    public final List<CurrencyInfo> currencies;
    public final int accessLevel;
    public final Map<String, String> cli;
    public final String merchantLabel;
    /**
     * A count reported with the login; TerminalInformation carries a field of the same name that
     * comes from a Status request.
     */
    public final int offlineTransactionCount;
    public final String terminalSerialNumber;

    public ServerResponse(String result, List<Integer> extendedResults, String token, String newPassword,
                          List<CurrencyInfo> currencies, int accessLevel, Map<String, String> cli,
                          String merchantLabel, int offlineTransactionCount, String terminalSerialNumber) {
        super(result, extendedResults);
        this.token = token;
        this.newPassword = newPassword;
        this.currencies = currencies;
        this.accessLevel = accessLevel;
        this.cli = cli;
        this.merchantLabel = merchantLabel;
        this.offlineTransactionCount = offlineTransactionCount;
        this.terminalSerialNumber = terminalSerialNumber;
    }
}

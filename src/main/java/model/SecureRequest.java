/*
 * Carries everything a login needs: the merchant code, the web-service URLs and how to use them,
 * and the link to the terminal. The four constructor values never change. Login, both passwords,
 * terminal type and IP address are filled in through setters and stay null until then. The two
 * public flags can be written directly or through their setters. It is a Payload, so it can be
 * queued to the client's request loop.
 */
package model;

import java.util.Arrays;

/**
 * A login request. A password of "__R3S3T_P@SSW0RD__" asks for a password reset; a password of
 * "__CH@NG3_P@SSW0RD__" followed by a new password asks to change the current password.
 */
public class SecureRequest implements Payload {

    private final String merchantCode;
    /**
     * Stored as passed and returned as is by getServerUrls, so changing that array later changes
     * this request too.
     */
    private final String[] serverUrls;
    private final ServiceRequest serviceRequest;
    private final TerminalConnection connection;
    private String login;
    private String password;
    private String currentPassword;
    private String cashierId;
    /**
     * Boxed so that null means no terminal type was set; setTerminalType stores an int.
     */
    private Integer terminalType;
    private String appTheme;
    private String ipAddress;

    /**
     * Public as well as settable, so callers can write these flags without the setters; both start
     * false.
     */
    public boolean updateActivated;
    public boolean silentMode;

    public SecureRequest(String merchantCode, String[] serverUrls, ServiceRequest serviceRequest,
                         TerminalConnection connection) {
        this.merchantCode = merchantCode;
        this.serverUrls = serverUrls;
        this.serviceRequest = serviceRequest;
        this.connection = connection;
    }

    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public void setUpdateActivated(boolean updateActivated) {
        this.updateActivated = updateActivated;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    /** Address of a terminal reached over TCP (port 8888). */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public String[] getServerUrls() {
        return serverUrls;
    }

    public ServiceRequest getServiceRequest() {
        return serviceRequest;
    }

    public TerminalConnection getConnection() {
        return connection;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public String getCashierId() {
        return cashierId;
    }

    public Integer getTerminalType() {
        return terminalType;
    }

    public String getAppTheme() {
        return appTheme;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public String toString() {
        // Leaves out password and currentPassword. serverUrls goes through Arrays.toString so that
        // the URLs print rather than the array's identity.
        return "SecureRequest{merchantCode=" + merchantCode + ", serverUrls=" + Arrays.toString(serverUrls)
                + ", login=" + login + ", terminalType=" + terminalType + ", ipAddress=" + ipAddress + "}";
    }
}

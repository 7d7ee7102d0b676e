package model;

/** The link to the terminal and its address (a Bluetooth address or reader name). */
public class TerminalConnection {

    private final TerminalLink link;
    private final String address;

    public TerminalConnection(TerminalLink link, String address) {
        this.link = link;
        this.address = address;
    }

    public TerminalLink getLink() {
        return link;
    }

    public String getAddress() {
        return address;
    }
}

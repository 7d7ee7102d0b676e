package model;

import app.payment.Mode;

/** How the web-service URLs of a request are used. */
public enum ServiceRequest {
    /** The first URL that answers. */
    FIRST_ALIVE(Mode.FIRST);

    public final int outputMode;

    ServiceRequest(int outputMode) {
        this.outputMode = outputMode;
    }
}

/*
 * Lists result outcomes; the public text field, not toString, gives the text form.
 */
package app.message;

public enum ResultStatus {

    SUCCESS("Success"), REFUSED("Refused"), ERROR("Error"),
    INTERMEDIATE("Intermediate");

    public final String text;

    ResultStatus(String text) {
        this.text = text;
    }

}

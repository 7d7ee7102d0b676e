package model;

import java.util.List;

/** A result handed to the listener: the status text (ResultStatus) and the extended result codes. */
public class BaseRequest implements Payload {

    private String result;
    private List<Integer> extendedResults;

    public BaseRequest(String result, List<Integer> extendedResults) {
        this.result = result;
        this.extendedResults = extendedResults;
    }

    public String getResult() {
        return result;
    }

    public void setErrorCode(String result) {
        this.result = result;
    }

    public List<Integer> getExtendedResults() {
        return extendedResults;
    }

    public void setErrorCodes(List<Integer> extendedResults) {
        this.extendedResults = extendedResults;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{result=" + result + ", extendedResults=" + extendedResults + "}";
    }
}

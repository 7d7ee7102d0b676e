/*
 * Extends the base request with public body and condition lists, which the constructor leaves
 * null.
 */
package app.payment;

import java.util.List;
import model.BaseRequest;

public final class BatchRequest extends BaseRequest {

  public List<Label> bodies;

  public List<Reply> conditions;

  public BatchRequest(final String id, final List<Integer> codes) {
    super(id, codes);
  }
}

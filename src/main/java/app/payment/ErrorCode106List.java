/*
 * An ArrayList that starts out holding the single error code 106.
 */
package app.payment;

import java.util.ArrayList;

import sylavex.client.AllPosClient;

public final class ErrorCode106List extends ArrayList<Integer> {

  public  ErrorCode106List(AllPosClient allPosClient){
      this.add(106);
  }

}

/*
 * An ArrayList that starts out holding the single error code 105.
 */
package app.payment;

import java.util.ArrayList;

import sylavex.client.AllPosClient;

public final class ErrorCode105List extends ArrayList<Integer> {

	public ErrorCode105List(AllPosClient allPosClient) {
		this.add(105);
	}
}

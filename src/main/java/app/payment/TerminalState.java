/*
 * Holds an int state that starts at 0; the constructor sets nothing.
 */
package app.payment;

public class TerminalState {

	int state = 0;

	TerminalState(NspProtocol nsp, int state) {

	}

}

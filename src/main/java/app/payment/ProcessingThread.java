/*
 * Runs a single processor.sendRequest call on its own thread. A caller polls finished and then
 * reads error or result. Because finished is volatile and is written after result, a thread that
 * sees finished true also sees the stored result.
 */
package app.payment;

final class ProcessingThread extends Thread {

	private final byte[] input;
	private final boolean isTransaction;
	private final WebServiceClient processor;
	private final int mode;
	volatile boolean finished = false;
	volatile Exception error = null;
	byte[] result = null;

	public ProcessingThread(MessageProxy proxy, WebServiceClient processor, byte[] input, boolean isTransaction, int mode) {
		this.processor = processor;
		this.input = input;
		this.isTransaction = isTransaction;
		this.mode = mode;
	}

	@Override
	public final void run() {
		try {
			result = processor.sendRequest(input, isTransaction, mode);
		} catch (Exception e) {
			// A failure is kept for the caller instead of being thrown, and result stays null.
			error = e;
		}
		// This is set on both paths, so the caller waits for it before checking error.
		finished = true;
	}
}

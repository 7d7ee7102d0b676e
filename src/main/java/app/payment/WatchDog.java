package app.payment;

import java.util.ArrayList;
import java.util.List;
import sylavex.client.AllPosClient;
import model.BaseRequest;

/** 
 * Runnable class 
 * After 95 s without activity, this runnable sends the pending UI request to its callback
 */
public final class WatchDog implements Runnable
{
	private AllPosClient allPosClient;

	public WatchDog(AllPosClient allPosClient)
	{
		this.allPosClient = allPosClient;
	}
	
	@Override
	public final void run()
	{
		// The running flag is set before the loop. The loop ends only when it is cleared from
		// outside.
		AllPosClient.setThreadRunning(allPosClient, true);
		long lastActivityLogged = 0;
		Object lastCached = null;
		
		NepLogger.instance.severe("WatchDog() - Start");
		
		while (AllPosClient.isThreadRunning(allPosClient))
		{
			try
			{
				long lastActivity = MessageProxy.lastActivityTime;
				
				/** if last activity is older than 95 s */
				if (lastActivity != 0 && Crc16.isTimedOut(lastActivity, 95000))
				{
					// The time is reset before the callback is sent, so one inactivity period
					// fires only once. The next check then waits for a new activity time.
					MessageProxy.lastActivityTime = 0;
					if (AllPosClient.getPendingResponse(allPosClient) != null)
					{
						if (AllPosClient.getPendingResponse(allPosClient) instanceof BaseRequest && MessageProxy.isServiceCompleted())
						{
							NepLogger.instance.severe("WatchDog() Inactivity timeout occurred during completion");
							
							// adds code 111 to the completion codes
							BaseRequest completionRequest = (BaseRequest)AllPosClient.getPendingResponse(allPosClient);
							List<Integer> codes = completionRequest.getExtendedResults();
							// Code 111 is added after any existing codes, in a copy: the pending
							// lists are shared. A null list gives one holding only 111.
							codes = codes == null ? new ArrayList<>() : new ArrayList<>(codes);
							codes.add(111);
							completionRequest.setErrorCodes(codes);
						}
						else
						{
							NepLogger.instance.severe("WatchDog() Inactivity timeout occurred");
						}
						AllPosClient.sendToCallbackOf(allPosClient, AllPosClient.getPendingResponse(allPosClient));
	
						AllPosClient.clearPendingResponse(allPosClient, null);
					}
					// Skips the one-second sleep. With the time now 0, the next pass goes to the
					// tracing branch.
					continue;
				}
				// keep trace of ECR state changes
				else
				{
					if (lastActivity != lastActivityLogged)
					{
						NepLogger.instance.info("WatchDog() top changed from " + lastActivityLogged + " to " + lastActivity);
						lastActivityLogged = lastActivity;
					}
					
					// This compares references, so only a different request object is logged, not
					// changes inside the same one.
					if (lastCached != AllPosClient.getPendingResponse(allPosClient))
					{
						NepLogger.instance.info("WatchDog() response changed from " + (lastCached == null ? "null" : lastCached.getClass().getSimpleName()) + " to " + (AllPosClient.getPendingResponse(allPosClient) == null ? "null" : AllPosClient.getPendingResponse(allPosClient).getClass().getSimpleName()));
						lastCached = AllPosClient.getPendingResponse(allPosClient);
					}
				}
	
				if (Crc16.sleep(1000) == -1)
				{
					throw new Exception("Thread interrupted");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				NepLogger.instance.severe("WatchDog() " + e);
				// Any exception, including an interrupted sleep, resets the timer and the UI
				// action. The loop keeps running while the flag is set.
				MessageProxy.lastActivityTime = 0;
				AllPosClient.clearPendingResponse(allPosClient, null);
			}
		}
		NepLogger.instance.severe("WatchDog() - Leave loop");
	}
}

package app.payment;

public interface Transport {

	/** 
	 * Sends the first len bytes of dataToSend
	 */
	public int	 send(byte[] dataToSend,int len);

	
     
	/** On fait le menage */
	public int   close();
	
	public int   open(String eftAddress);
	
	public void  flush();

	/**
	 * Returns bytes read, or 0 when nothing arrived within timeoutms.
	 */
	public int   receive(byte[] buffer,int index, int len,int timeoutms, boolean stopIfNak);
	
	public int   discard();
	
	public boolean hasData(int timeout);
	
	
}

package app.payment;

import java.util.List;
import model.BaseRequest;

/** 
 * Request carrying a list of codes and a response code
 */
public final class CodedListResponse extends BaseRequest
{
	public int responseCode;
	
	/**
	 * The codes list is passed to BaseRequest. Only the response code is kept here.
	 */
	public CodedListResponse(String serviceID, List<Integer> codes, int responseCode)
	{
		super(serviceID, codes);
		
		this.responseCode = responseCode;
	}
}

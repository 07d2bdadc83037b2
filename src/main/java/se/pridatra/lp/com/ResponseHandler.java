/*
 * Callbacks for request results, request status changes and numbered commands with an attached
 * object.
 */
package se.pridatra.lp.com;

public interface ResponseHandler {
	
	public void onResult(Request request, int status, int id, Object result);
	
	public void onStatus(Request request, int status, Object object);  	
	
	public void onCommand(short command, Object object);  
	
	
}

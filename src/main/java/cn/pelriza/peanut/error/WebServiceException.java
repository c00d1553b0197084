/*
 * Checked exception carrying an integer error id, read through getErrorId, with an optional
 * message.
 */
package cn.pelriza.peanut.error;

public class WebServiceException extends Exception {
	private int error_id;
	
	public WebServiceException(int error_id){
		super();
		this.error_id = error_id;
	}
	
	public WebServiceException(int error_id,String msg){
		super(msg);
		this.error_id = error_id;
	}
	
	public int getErrorId() {
		return error_id;
	}

}

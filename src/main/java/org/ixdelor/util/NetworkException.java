/*
 * Checked exception for network failures. The HTTP code and message are set only by the
 * two-argument constructor and stay null with the others.
 */
package org.ixdelor.util;

public class NetworkException extends Exception{
	private Integer httpErrorCode;
	private String httpErrorMessage;
	
	public NetworkException(){
		super();
	}
	
	public NetworkException(Integer httpErrorCode, String httpErrorMessage){
		super();
		this.httpErrorCode = httpErrorCode;
		this.httpErrorMessage = httpErrorMessage;
	}
	
	public NetworkException(Throwable cause){
		super(cause);
	}

	public Integer getHttpErrorCode() {
		return httpErrorCode;
	}

	public String getHttpErrorMessage() {
		return httpErrorMessage;
	}
	

}

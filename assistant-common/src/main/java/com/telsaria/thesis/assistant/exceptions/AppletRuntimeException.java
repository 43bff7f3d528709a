/*
 * Unchecked base exception, extended by DownloadException, that can wrap an underlying cause.
 */
package com.telsaria.thesis.assistant.exceptions;

public class AppletRuntimeException extends RuntimeException {

	public AppletRuntimeException() {
		super();
		
	}

	public AppletRuntimeException(Throwable cause) {
		super(cause);
		
	}
	
}

package com.rennero.smart.api.querygenerator;

/**
 * Exception class thrown on error related to Query Generation
 * 
 */
public class QueryGenerationException extends Exception {

	public QueryGenerationException(String msg) {
		super(msg);
	}

	public QueryGenerationException(String msg, Throwable t) {
		super(msg, t);
	}
}

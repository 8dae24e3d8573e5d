/*
 * Checked exception for an invalid model definition, with or without a message.
 */
package com.rennero.smart.api.metamodel;

/**
 * Invalid Model definetion exception
 */
public final class ModelDefinitionException extends Exception {

	public ModelDefinitionException() {
		super();
	}

	public ModelDefinitionException(String message) {
		super(message);
	}	
}

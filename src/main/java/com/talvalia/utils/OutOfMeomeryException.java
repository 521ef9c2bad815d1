/*
 * Checked exception whose message is always its class name.
 */
package com.talvalia.utils;

public class OutOfMeomeryException extends Exception {

	private static final long serialVersionUID = -2383771584052428078L;

	public OutOfMeomeryException(){
		super("OutOfMeomeryException");
	}
}

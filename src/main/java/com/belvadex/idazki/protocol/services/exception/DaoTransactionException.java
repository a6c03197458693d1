/*
 * Checked exception that the value objects use to wrap JSON parsing and serialisation failures.
 */
package com.belvadex.idazki.protocol.services.exception;

public class DaoTransactionException extends Exception {

	public DaoTransactionException(String msg){
		super(msg);
	}
	
	public DaoTransactionException(String msg, Exception ex){
		super(msg, ex);
	}
}

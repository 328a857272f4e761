/*
 * Exception that carries an IabResult. Every constructor funnels into the (IabResult, Exception)
 * one, which uses the result's message as the exception message and keeps the result for
 * getResult.
 */
package com.google.v3.util;

public class IabException extends Exception {
	private static final long serialVersionUID = -3472384458782001078L;
	IabResult mResult;

	public IabException(IabResult result) {
		this(result, (Exception) null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IAB result (error) that this exception signals. */
	public IabResult getResult() {
		return mResult;
	}
}

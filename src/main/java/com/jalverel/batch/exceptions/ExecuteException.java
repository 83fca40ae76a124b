package com.jalverel.batch.exceptions;

/**
 * The error a function reports; Main logs it, prints its message and exits non-zero.
 */
public class ExecuteException extends RuntimeException {

private static final long serialVersionUID = 1L;

public ExecuteException(final String message) {
	super(message);
}

public ExecuteException(final String message, final Throwable cause) {
	super(message, cause);
}

} // class

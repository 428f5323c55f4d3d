/*
 * Unchecked exception for failed validation, optionally wrapping its cause, so callers need not
 * declare it.
 */
package com.obvitor.pmix.inbound.exception;

public class RxValidationException extends RuntimeException {

    public RxValidationException(String message) {
        super(message);
    }

    public RxValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}

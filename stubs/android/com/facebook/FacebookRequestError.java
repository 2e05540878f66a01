package com.facebook;

/**
 * Stand-in for the Facebook SDK's Graph request error: carries the exception.
 */
public class FacebookRequestError {

    private final FacebookException exception;

    FacebookRequestError(FacebookException exception) {
        this.exception = exception;
    }

    public FacebookException getException() {
        return exception;
    }
}

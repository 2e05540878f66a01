package com.facebook;

/**
 * Stand-in for the Facebook SDK's Graph response: the error of a failed request (null on success).
 */
public class GraphResponse {

    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}

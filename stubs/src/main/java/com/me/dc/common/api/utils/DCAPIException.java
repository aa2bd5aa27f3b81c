/* Stand-in for the host's REST API exception (the host server is not available).
 * Carries an HTTP status, an error code (a DCAPIErrorCodes long) and a message; the launcher turns it
 * into an HTTP error with getHttpStatus(), getErrorCode() and getErrorMessage(). */
package com.me.dc.common.api.utils;

import com.me.dc.common.api.response.DCAPIErrorCodes;

import javax.ws.rs.core.Response;

public class DCAPIException extends RuntimeException {

    private final int httpStatus;
    private final long errorCode;
    private final String errorMessage;
    private final String[] args;

    public DCAPIException(long code, String msg) {
        this(null, code, msg, null, null);
    }

    public DCAPIException(long code, String msg, String[] args) {
        this(null, code, msg, args, null);
    }

    public DCAPIException(Response.Status status, long code, String msg) {
        this(status, code, msg, null, null);
    }

    public DCAPIException(Response.Status status, long code, String msg, String[] args) {
        this(status, code, msg, args, null);
    }

    public DCAPIException(Exception cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        if (cause instanceof DCAPIException) {
            DCAPIException other = (DCAPIException) cause;
            this.httpStatus = other.httpStatus;
            this.errorCode = other.errorCode;
            this.errorMessage = other.errorMessage;
            this.args = other.args;
        } else {
            this.httpStatus = 500;
            this.errorCode = DCAPIErrorCodes.INTERNAL_ERROR;
            this.errorMessage = cause == null ? "Internal error" : String.valueOf(cause.getMessage());
            this.args = new String[0];
        }
    }

    private DCAPIException(Response.Status status, long code, String msg, String[] args, Throwable cause) {
        super(msg, cause);
        this.httpStatus = status != null ? status.getStatusCode() : DCAPIErrorCodes.httpStatusFor(code);
        this.errorCode = code;
        this.errorMessage = msg;
        this.args = args == null ? new String[0] : args.clone();
    }

    /** HTTP status of the error response (explicit status, else the one the code implies). */
    public int getHttpStatus() {
        return httpStatus;
    }

    public long getErrorCode() {
        return errorCode;
    }

    /** Message text or message key, as the module gave it. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String[] getArgs() {
        return args.clone();
    }
}

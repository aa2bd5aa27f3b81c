/* Stand-in for the host's REST error-code constants (the host server is not available).
 * Each code is a plain long; httpStatusFor gives the HTTP status a code implies when no status is given. */
package com.me.dc.common.api.response;

public class DCAPIErrorCodes {

    public static final long INTERNAL_ERROR = 10001L;
    public static final long INTERNAL_SERVER_ERROR = 10002L;
    public static final long INVALID_DATA = 10003L;
    public static final long INCORRECT_REQUEST_DATA = 10004L;
    public static final long CONFIG_INVALID_INPUT_DATA = 10005L;
    public static final long INVALID_RESOURCE_ID = 10006L;
    public static final long UAC_UNAUTHORIZED = 10007L;
    public static final long UNAUTHORIZED_ACCESS = 10008L;

    private DCAPIErrorCodes() {
    }

    /**
     * HTTP status implied by an error code. Codes between 100 and 599 are HTTP statuses themselves
     * (callers pass e.g. 403L or Response.Status.X.getStatusCode()); unknown codes mean 500.
     */
    public static int httpStatusFor(long code) {
        if (code >= 100 && code <= 599) {
            return (int) code;
        }
        if (code == INVALID_DATA || code == INCORRECT_REQUEST_DATA || code == CONFIG_INVALID_INPUT_DATA || code == INVALID_RESOURCE_ID) {
            return 400;
        }
        if (code == UAC_UNAUTHORIZED || code == UNAUTHORIZED_ACCESS) {
            return 403;
        }
        return 500;
    }
}

/* Stand-in for the host's checked framework exception (the host server is not available). */
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {

    public SyMException() {
        super();
    }

    public SyMException(String message) {
        super(message);
    }

    public SyMException(String message, Throwable cause) {
        super(message, cause);
    }

    public SyMException(Throwable cause) {
        super(cause);
    }
}

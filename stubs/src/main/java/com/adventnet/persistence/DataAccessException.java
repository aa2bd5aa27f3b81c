/* Stand-in for the persistence library's checked data-access exception (the host's persistence library is not available). */
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}

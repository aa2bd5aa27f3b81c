/* Stand-in for the persistence library's configuration population exception (the host's persistence library is not available). */
package com.adventnet.persistence.xml;

public class ConfigurationPopulationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationPopulationException(Exception cause) {
        super(cause);
    }
}

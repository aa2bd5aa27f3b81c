/* Stand-in for the persistence library's configuration populator hook (the host's persistence library is not available). */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

public interface ConfigurationPopulator {

    void populate(DataObject dataObject) throws ConfigurationPopulationException;

    void update(DataObject dataObject) throws ConfigurationPopulationException;
}

/* Stand-in for the host web client's view model (the host server is not available): it only carries the
 * view's configuration, a DataObject with the view's ACTableViewConfig row. */
package com.adventnet.client.view.web;

import com.adventnet.persistence.DataObject;

public class ViewModel {

    private final DataObject viewConfiguration;

    public ViewModel(DataObject viewConfiguration) {
        this.viewConfiguration = viewConfiguration;
    }

    public DataObject getViewConfiguration() throws Exception {
        return viewConfiguration;
    }
}

/* Stand-in for the host web client's view model (the host server is not available): it only carries the
 * view's configuration, a DataObject with an ACTableViewConfig row whose CVNAME is the view name. */
package com.adventnet.client.view.web;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class ViewModel {

    private final String viewName;
    private DataObject viewConfiguration;

    public ViewModel(String viewName) {
        this.viewName = viewName;
    }

    public ViewModel(DataObject viewConfiguration) {
        this.viewName = null;
        this.viewConfiguration = viewConfiguration;
    }

    public DataObject getViewConfiguration() throws Exception {
        if (viewConfiguration == null) {
            DataObject config = new WritableDataObject();
            Row row = new Row("ACTableViewConfig");
            row.set("CVNAME", viewName);
            config.addRow(row);
            viewConfiguration = config;
        }
        return viewConfiguration;
    }
}

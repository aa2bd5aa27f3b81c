/* Stand-in for the host web client's view context (the host server is not available): the state of one
 * table-view request, that is the view name (unique id), the HTTP request and the view model. */
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

    private final String uniqueId;
    private final HttpServletRequest request;
    private final ViewModel model;

    public ViewContext(String uniqueId, HttpServletRequest request, ViewModel model) {
        this.uniqueId = uniqueId;
        this.request = request;
        this.model = model;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public ViewModel getModel() {
        return model;
    }
}

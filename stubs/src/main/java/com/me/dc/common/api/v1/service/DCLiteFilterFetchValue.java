/* Stand-in for the host's filter-values provider interface (the host server is not available). */
package com.me.dc.common.api.v1.service;

import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.uac.api.v1.model.DCUser;

import javax.ws.rs.core.MultivaluedMap;

public interface DCLiteFilterFetchValue {

    DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap);
}

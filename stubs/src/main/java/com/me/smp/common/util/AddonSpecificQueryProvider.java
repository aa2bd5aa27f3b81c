/* Stand-in for the host's add-on specific query provider interface (the host server is not available):
 * an add-on narrows the host's resource queries to the resources it manages. */
package com.me.smp.common.util;

import com.adventnet.ds.query.SelectQuery;
import com.me.dc.common.api.utils.DCAPIException;

public interface AddonSpecificQueryProvider {

    SelectQuery getResourceQuery(SelectQuery selectQuery, Integer platformId) throws DCAPIException;
}

/*
 * Extends a resource query that reads ManagedComputer: it joins SecurityManagedResource and keeps
 * only computers on application control platforms. The query is changed in place and returned, and
 * queries without ManagedComputer come back unchanged.
 */
package com.me.smp.applicationcontrol.core.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.util.AddonSpecificQueryProvider;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class AppCtrlSpecificQueryProvider implements AddonSpecificQueryProvider{
	
	private static Logger apiLogger = Logger.getLogger("AppCtrlLogger");

	/**
	 * A join is added only for a table the query does not already contain.
	 */
	@Override
	public SelectQuery getResourceQuery(SelectQuery selectQuery,Integer platformId) throws DCAPIException {
		List<Table> tableList = selectQuery.getTableList();
		boolean managedResourceTableCheck = tableList.contains(new Table("ManagedComputer"));
		boolean securityManagedResourceTableCheck = tableList.contains(new Table("SecurityManagedResource"));
		boolean computerTableCheck = tableList.contains(new Table("Computer"));

		if (managedResourceTableCheck) {
			if (!securityManagedResourceTableCheck) {
				selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			}
			
			List osList = null;
			// Null, 4 or -1 fall back to every supported platform; any other ID filters to that
			// platform alone, so 2 gives an OS_PLATFORM filter of {2}.
			if(platformId != null && platformId.intValue() != 4 && platformId.intValue() != -1) {
				osList = Arrays.asList(platformId);
			}
			else {
				osList = Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
			}
			Criteria criteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), osList.toArray(), 8);
			// Without Computer, the filter becomes part of the new join's condition. With it, the
			// filter is ANDed into the existing criteria, or used alone when there are none.
			if (!computerTableCheck) {
				criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"),Column.getColumn("Computer", "RESOURCE_ID"), 0));
				selectQuery.addJoin(new Join("ManagedComputer", "Computer", criteria, 2));
			}
			else{
				selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria);
			}
		}
		return selectQuery;
	}

}

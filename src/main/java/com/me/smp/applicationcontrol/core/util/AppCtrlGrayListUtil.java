/*
 * Gathers application-control dashboard figures and schedules a greylist task. For each custom
 * group tied to an App Group policy, it counts greylist applications and keeps the five groups
 * with the highest counts. For each privileged product, it counts the distinct resources linked to
 * it. The two query methods build a SelectQuery, run it on a connection from RelationalAPI, map
 * the rows into maps or beans, and close the data set and connection in finally. Query errors are
 * logged and not rethrown, so callers get whatever was gathered before the failure, which may be
 * empty.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppProductBean;
import com.me.smp.applicationcontrol.api.v1.model.countcard.ApplicationCountBean;
import com.me.smp.applicationcontrol.core.task.AppCtrlMeTrackTask;
import com.me.smp.applicationcontrol.core.webclient.AppCtrlWebClientUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlGrayListUtil
{
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlGrayListUtil.class.getName();


	/**
	 * Returns up to five custom-group names, each mapped to a two-element list of count and group
	 * id, ordered by descending count.
	 */
	public static Map<String, List<Long>> getGreyProductCount(Long loginID, Long customerId) throws Exception
	{
		String sourceMethod = "getGreyProductCount";
		Map<String, Long> greyProdCount = new LinkedHashMap<String, Long>();
		Map<String, Long> greyApplicationCgId = new LinkedHashMap<String, Long>();
		SelectQuery associatedPolicySQ = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
		// Joining through Resource to CustomGroup makes the customer id, group name and group
		// category available for filtering and selection.
		associatedPolicySQ.addJoin(new Join("FilterToCustomGroupRel", "Resource",new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		associatedPolicySQ.addJoin(new Join("Resource", "CustomGroup",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },Join.INNER_JOIN));
		Criteria associatedCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		associatedCriteria = associatedCriteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup",QueryConstants.EQUAL));
		associatedPolicySQ.setCriteria(associatedCriteria);
		// The returned query replaces the original, so the select columns below are added to the
		// role-scoped query.
		associatedPolicySQ = RBCAQueryProvider.getRBCGQueryUsingCG(associatedPolicySQ, loginID);
		associatedPolicySQ.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Policy", "POLICY_ID"));
		associatedPolicySQ.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
		associatedPolicySQ.addSelectColumn(Column.getColumn("Resource", "NAME"));
		associatedPolicySQ.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
		Connection connection = null;
		DataSet dataSet = null;
		try 
		{			
			AppCtrlCountDBUtil appCtrlCountDBUtil = new AppCtrlCountDBUtil();
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(associatedPolicySQ,connection);
			while (dataSet != null && dataSet.next())
			{
				Long cgId = (Long) dataSet.getValue("GROUP_RESOURCE_ID");
				Integer cgCategory = (Integer) dataSet.getValue("GROUP_CATEGORY");
				String cgName = dataSet.getValue("NAME").toString();
				// Each row triggers a separate count lookup, so the cost grows with the number of
				// associated groups.
				ApplicationCountBean greyListCountBean = appCtrlCountDBUtil.getGreylistApplicationCountBean(cgId, cgCategory, loginID, customerId, Boolean.FALSE);
				Integer unAssociatedApplicationCount = greyListCountBean.getTotalCount();
				// Groups whose count is zero are dropped here and never reach the ranking.
				if(unAssociatedApplicationCount>0)
				{
					// Entries are keyed by group name, so a later group with the same name
					// overwrites the earlier group's count and id.
					greyProdCount.put(cgName, Long.parseLong(unAssociatedApplicationCount.toString()));
					greyApplicationCgId.put(cgName, cgId);
				}
			}			
		} 
		catch (Exception ex)
		{
			appCtrlLogger.log(Level.SEVERE, "Exception while getting value for Unmanaged list application:" + sourceClass + " : " + sourceMethod + " :: ", ex);		
		}
		finally
		{
			new AppCtrlDBUtil().safelyClosingConnection(dataSet, connection,sourceMethod);
		}
		// This runs even after a logged exception and ranks only the rows collected before it.
		return sortGreyListApplicationByCount(greyProdCount,greyApplicationCgId);
	}


	// Keeps the top 5 entries by descending count; each value list holds the count and the custom group id
	private static <K, V extends Comparable> Map<K, List<V>> sortGreyListApplicationByCount(Map<K, V> greyApplicationMap, Map<K, V> greyApplicationCGIdMap)
	{
		// Sorting a copy of the entries is stable, so equal counts keep the map's insertion order,
		// which is the query's row order.
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(greyApplicationMap.entrySet());
		Collections.sort(entries, (entry1, entry2) -> {return entry2.getValue().compareTo(entry1.getValue());
		});
		// With counts A=3, B=9, C=9, D=1, E=4, F=2, the result is B, C, E, A, F, and D is cut.
		int length=entries.size()<5?entries.size():5;
		// The caller's map is cleared and refilled, so afterwards it holds only the kept entries.
		greyApplicationMap.clear();
		Map<K, List<V>> responseMap = new LinkedHashMap<K, List<V>>();
		for (int index = 0; index < length; index++)
		{				
			List<V> values = new ArrayList<V>();
			Map.Entry<K, V> entry = entries.get(index);
			greyApplicationMap.put(entry.getKey(), entry.getValue());
			values.add(entry.getValue());
			// The second element is looked up by the same key, so it is null if the id map lacks
			// that key.
			values.add(greyApplicationCGIdMap.get(entry.getKey()));
			responseMap.put(entry.getKey(), values);
		}
		return responseMap;
	}

	/**
	 * Maps each product name to its resource count; products that share a name overwrite one
	 * another in set iteration order.
	 */
	public HashMap<String, Long> getPrivilegedAppCount(Long techID, Long custID) throws Exception
	{
		String sourceMethod = "getPrivilegedAppCount";
		HashMap<String, Long> privProdCount = new HashMap<String, Long>();
		Set<AppProductBean> products = getPrivProductData(techID, custID);
		if (products != null && !products.isEmpty())
		{
			products.forEach(product -> {
				String prodName = product.getProductName();
				// A null resource count would throw here, because longValue is called directly.
				Long resCount =  product.getResourceCount().longValue();
				privProdCount.put(prodName, resCount);
			});
		}		
		return privProdCount;
	}

	/**
	 * Returns one bean per group of product id, name, vendor and verification flag, plus the
	 * select columns the base query already had, with a distinct resource count.
	 */
	public Set<AppProductBean> getPrivProductData(Long loginID, Long customerID) throws Exception
	{		
		String sourceMethod = "getPrivProductData";
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = null;
		DataSet dataSet = null;
		Set<AppProductBean> productBeanSet = new HashSet<>();
		try
		{
			SelectQuery query = new AppCtrlWebClientUtil().getResToProductQuery(loginID, customerID);
			query.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel",
					new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel",
					new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("ACPHashExeProductVendorRel", "PrivilegeAppDetails",
					new String[] { "HASH_EXE_PROD_VENDOR_ID" }, new String[] { "HASH_EXE_PROD_VENDOR_ID" },
					Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
			query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
			query.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
			query.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
			// The group-by is built from the columns selected so far, before the count column is
			// added, so the aggregate is not part of the grouping.
			GroupByClause groupByClause = new GroupByClause(query.getSelectColumns());
			query.setGroupByClause(groupByClause);
			// COUNT(DISTINCT RESOURCE_ID) per group, so a resource linked to the same product
			// several times is counted once.
			Column resCountcol = Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID").distinct().count();
			resCountcol.setColumnAlias("RESOURCE_COUNT");
			query.addSelectColumn(resCountcol);
			// This customer filter is applied alongside the customer id already passed to the base
			// query builder.
			query.setCriteria(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL));
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next())
			{
				AppProductBean productBean = new AppProductBean();
				productBean.setProductDetailsID((Long) dataSet.getValue("PRODUCT_ID"));
				productBean.setProductName((String) dataSet.getValue("PRODUCT_NAME"));
				productBean.setVendorName((String) dataSet.getValue("VENDOR_NAME"));
				productBean.setIsVerified((Integer) dataSet.getValue("IS_VERIFIED"));
				productBean.setResourceCount((Integer) dataSet.getValue("RESOURCE_COUNT"));
				productBeanSet.add(productBean);
			}
		}
		catch (Exception ex)
		{
			appCtrlLogger.log(Level.SEVERE, sourceClass + ": " + sourceMethod
					+ ": Exception while fetching the priv products for the loginID::" + loginID + ". Exception::", ex);
		}
		finally
		{
			new AppCtrlDBUtil().safelyClosingConnection(dataSet, connection,sourceMethod);
		}
		return productBeanSet;
	}

	public static void invokeGreylistActionDrivenRepoUpdation(Integer appGroupType, Integer groupCategory,Integer appCount, Integer platformID)
	{		
		HashMap taskInfoMap = new HashMap();
		taskInfoMap.put("taskName", "GreylistActionTask");
		// The task is due one minute after scheduling (60000 ms).
		taskInfoMap.put("schedulerTime", System.currentTimeMillis() + 60000L);
		taskInfoMap.put("poolName", "appCtrlPool");
		Properties taskProp = new Properties();
		taskProp.put("taskName", "GreylistActionTask");
		// All four arguments must be non-null, because toString is called on each one. Property
		// values are passed as strings.
		taskProp.put("AppGroupType", appGroupType.toString());
		taskProp.put("AppGroupCategory", groupCategory.toString());
		taskProp.put("AppCount", appCount.toString());
		taskProp.put("platformID", platformID.toString());
		// The task is handed to the scheduler by class name, with the task info map and the string
		// properties.
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(AppCtrlMeTrackTask.class.getCanonicalName(), taskInfoMap, taskProp);	
	}

}

/*
 * Builds database SelectQuery objects that count application groups or the rules linked to them;
 * it does not run them. The private base builder starts each query at ApplicationGroupDetails and
 * filters by an optional group type and category. The two public methods then add inner joins and
 * one count column, with an optional alias. Each call returns a fresh query, and the class holds
 * no state.
 */
package com.me.smp.applicationcontrol.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 *
 * @Interface Class to get all the AppGroup SelectQuery in common.
 */
public class ACPMETrackerSQUtil
{

	/**
	 *
	 * @Method getAppGroupBaseQueryWithCriteria
	 *
	 *         Base Query with criteria for all AppGroupMEInfo!
	 *
	 */
	private SelectQuery getAppGroupBaseQueryWithCriteria(Integer appGroupType, Integer appGroupCategory)
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));

		// Stays null when both arguments are null, and that null is passed to setCriteria as it
		// is.
		Criteria criteria = null;

		if (appGroupType != null)
		{
			criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), appGroupType,
					QueryConstants.EQUAL);
		}

		if (appGroupCategory != null)
		{
			// Category alone starts the criteria; with both set they are ANDed, e.g. type 1 and
			// category 2 give GROUP_TYPE = 1 AND GROUP_CATEGORY = 2.
			if (criteria == null)
			{
				criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), appGroupCategory,
						QueryConstants.EQUAL);
			}
			else
			{
				criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"),
						appGroupCategory, QueryConstants.EQUAL));
			}
		}

		selectQuery.setCriteria(criteria);

		return selectQuery;
	}

	/**
	 *
	 * @Method getAppGroupCountSQ
	 *
	 *         group count select query for getting AppGroup(Black_LIST,
	 *         WHITE_LIST, DEFAULT_WHITE_LIST, DEFAULT_BLACK_LIST,
	 *         CHILD_PROCESS_LIST etc.)-Count!
	 *
	 */
	public SelectQuery getAppGroupCountSQ(final Integer appGroupType, final Integer appGroupCategory,
			final boolean isAssociated, final String columnAlias)
	{
		SelectQuery selectQuery = this.getAppGroupBaseQueryWithCriteria(appGroupType, appGroupCategory);
		// Without the association join this counts every group row that passes the filters.
		Column countColumn = Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID").count();

		if (isAssociated)
		{
			// The inner join keeps only groups that have at least one row in
			// ApplicationPolicyToGroupRel. A group linked to three policies yields three joined
			// rows, which is why the count on the next line is distinct and counts that group
			// once.
			selectQuery.addJoin(new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel",
					new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, Join.INNER_JOIN));
			countColumn = Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID").distinct().count();
		}

		// A null alias leaves the count column without an alias.
		if (columnAlias != null)
		{
			countColumn.setColumnAlias(columnAlias);
		}

		selectQuery.addSelectColumn(countColumn);

		return selectQuery;
	}

	/**
	 *
	 * @Method getAppRulesCountSQ
	 *
	 *         group count select query for getting
	 *         AppRules(FileHash,Product,Vendor etc.)-Count!
	 *
	 */
	public SelectQuery getAppRulesCountSQ(final Integer appGroupType, final Integer appGroupCategory,
			final String ruleTableName, final String columnAlias)
	{
		SelectQuery selectQuery = this.getAppGroupBaseQueryWithCriteria(appGroupType, appGroupCategory);

		// The inner join drops groups that have no rule links, so they add nothing to the count.
		selectQuery.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel",
				new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, Join.INNER_JOIN));

		// A null ruleTableName throws NullPointerException here, as a Java string switch does. An
		// unknown name takes the default branch, adds no rule-table join, and counts every rule
		// link of the filtered groups. Each named case inner-joins on APP_RULE_ID, so only links
		// whose rule exists in that table are counted.
		switch (ruleTableName)
		{
			case "ACPVendorRules":
				selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPVendorRules",
						new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN));
				break;
			case "ACPProductRules":
				selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPProductRules",
						new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN));
				break;
			case "ACPExecutableRuleList":
				selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPExecutableRuleList",
						new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN));
				break;
			case "ACPFileHashRules":
				selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPFileHashRules",
						new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN));
				break;
			case "ApprovedFolderRules":
				selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApprovedFolderRules",
						new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN));
				break;
			case "StoreAppRuleList":
				selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "StoreAppRuleList",
						new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN));
				break;
			default:
				break;
		}

		// Counts joined link rows without distinct, so a rule linked to two matching groups counts
		// twice.
		Column selectColumn = Column.getColumn("ACPApplicationGroupToRulesRel", "APP_RULE_ID").count();
		if (columnAlias != null)
		{
			selectColumn.setColumnAlias(columnAlias);
		}

		selectQuery.addSelectColumn(selectColumn);

		return selectQuery;
	}

}

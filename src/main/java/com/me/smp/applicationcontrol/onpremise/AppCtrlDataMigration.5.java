package com.me.smp.applicationcontrol.onpremise;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlDataMigration implements SchedulerExecutionInterface {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

	/*
	 * Copies the resource policy to product relations into the ACP vendor, product and
	 * executable tables page by page, and sets the given flag once done so it runs only once.
	 */
	private void populateResPolicyProductRel(String flag_status,HashMap unknownApps, Long customerId)
	{
		String methodName = "populateResPolicyProductRel";
		Connection conn = null;
		DataSet ds = null;
		try {
			// Any stored value for the flag key counts as done, so the migration runs once; the
			// flag is set only after every page is written.
			if(AppCtrlParamUtil.getAppCtrlParameterFromDB(flag_status) != null){
				appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: resPolicyToProductRel data populated key exists so skipping");
				return;
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ResPolicyToProductRel"));
			Join productJoin = new Join("ResPolicyToProductRel", "ProductDetailsRepo", new String[]{"PRODUCT_DETAILS_ID"},
					new String[]{"PRODUCT_DETAILS_ID"},Join.INNER_JOIN);
			sq.addJoin(productJoin);
			Join vendorJoin = new Join("ProductDetailsRepo", "VendorRepo", new String[]{"VENDOR_ID"},
					new String[]{"VENDOR_ID"},Join.LEFT_JOIN);
			sq.addJoin(vendorJoin);

			Criteria acpProductCri = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"),QueryConstants.EQUAL, true);
			Join acpProductJoin = new Join("ProductDetailsRepo", "ACPProductDetails", acpProductCri, Join.LEFT_JOIN);
			sq.addJoin(acpProductJoin);

			Criteria acpVendorCri = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"),QueryConstants.EQUAL,true);
			// A repository product with no vendor name is matched to the unknown-application
			// vendor whose id comes from unknownApps, instead of going unmatched.
			acpVendorCri= acpVendorCri.or(new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"),null, QueryConstants.EQUAL) .and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownApps.get("VENDOR_ID"), QueryConstants.EQUAL)));//Unknown External Application Vendor
			Join acpVendorJoin = new Join("VendorRepo", "ACPVendorDetails", acpVendorCri, Join.LEFT_JOIN);
			sq.addJoin(acpVendorJoin);

			Criteria acpProductVenderCri = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"),QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"),Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"),QueryConstants.EQUAL));
			Join acpProductVenderJoin = new Join("ACPProductDetails", "ACPProductVendorRel", acpProductVenderCri, Join.LEFT_JOIN);
			sq.addJoin(acpProductVenderJoin);

			Criteria acpExeProdVenderCri = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"),
					QueryConstants.EQUAL);
			// Only the unknown-application executable counts as existing here, so links to other
			// executables do not stop a new link for that executable.
			acpExeProdVenderCri = acpExeProdVenderCri.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownApps.get("EXECUTABLE_ID"), QueryConstants.EQUAL));//Unknown External Application Executable
			Join acpExeProdvenderJoin = new Join("ACPProductVendorRel", "ACPExeProductVendorRel", acpExeProdVenderCri, Join.LEFT_JOIN);
			sq.addJoin(acpExeProdvenderJoin);

			Criteria acpHashExeprodVenderCri = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), QueryConstants.EQUAL);
			// The hash link is likewise limited to the unknown-application file hash.
			acpHashExeprodVenderCri = acpHashExeprodVenderCri.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), QueryConstants.EQUAL));//Unknown External Application Executable file hash
			Join acpHashExeProdVenderJoin = new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", acpHashExeprodVenderCri, Join.LEFT_JOIN);
			sq.addJoin(acpHashExeProdVenderJoin);

			Criteria acpResPolicyProdRel = new Criteria(Column.getColumn("ResPolicyToProductRel", "RESOURCE_ID"), Column.getColumn("ResPolicyToProductsRel", "RESOURCE_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ResPolicyToProductsRel", "PRODUCT_VENDOR_ID"), QueryConstants.EQUAL));
			Join acpResPolicyProdrelJoin = new Join("ACPProductVendorRel", "ResPolicyToProductsRel", acpResPolicyProdRel, Join.LEFT_JOIN);
			sq.addJoin(acpResPolicyProdrelJoin);


			sq.addSelectColumn(Column.getColumn("ResPolicyToProductRel", "RESOURCE_ID"));
			sq.addSelectColumn(Column.getColumn("ResPolicyToProductsRel", "RESOURCE_ID","NEW_RES_ID"));
			sq.addSelectColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"));
			sq.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
			sq.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
			sq.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
			sq.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
			sq.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
			sq.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
			sq.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));

			// Sorting by product name keeps row order stable between queries, so successive ranges
			// walk the result set without gaps or repeats.
			sq.addSortColumn(new SortColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), true));

			int result = 0;
			int range_start = 0;
			// Page size. The loop continues only while a page returns exactly this many rows, so a
			// short or empty page ends it.
			int range_end = 2500;
			// Rows for one page collect in this data object and are written together. Looking a
			// row up here first stops two result rows in the same page from adding the same
			// vendor, product or link twice.
			DataObject modifyDO = DataAccess.constructDataObject();
			// One timestamp is taken for the whole run, so every hash link written by it gets the
			// same LAST_UPDATED_TIME.
			Long lastUpdatedTime = System.currentTimeMillis();
			do {
				sq.setRange(new Range(range_start, range_end));
				conn = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(sq, conn);
				if (ds != null) {
					result = 0;
					Boolean isVendorIdExists = false;
					Boolean isProdIdExists = false;
					Boolean isProdVendorExists = false;
					Boolean isExeProdVendorExists = false;
					Boolean isHashExeProdVendorExists = false;
					Boolean isResPolicyProdExists = false;
					Row vendorRow = null;
					Row prodRow = null;
					Row prodVendorRow = null;
					Row exeProdVendorRow = null;
					Row hashExeProdVendorRow = null;
					Row resProdVendorRow = null;
					while (ds.next()) {
						isVendorIdExists = ds.getValue("VENDOR_ID")!= null;
						isProdIdExists = ds.getValue("PRODUCT_ID")!= null;
						isProdVendorExists = ds.getValue("PRODUCT_VENDOR_ID") != null;
						isResPolicyProdExists = ds.getValue("NEW_RES_ID") != null;
						isExeProdVendorExists = ds.getValue("EXE_PRODUCT_VENDOR_ID") != null;
						isHashExeProdVendorExists = ds.getValue("HASH_EXE_PROD_VENDOR_ID") != null;

						// Without an IS_VERIFIED value, the vendor is treated as uncertified.
						Integer isVerified = (ds.getValue("IS_VERIFIED") != null) ? Integer.parseInt(ds.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR ;

						if(!isVendorIdExists){
							vendorRow = new Row("ACPVendorDetails");
							vendorRow.set("VENDOR_NAME", ds.getValue("VENDOR_NAME"));
							Criteria acpVenderRowNamecri = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorRow.get("VENDOR_NAME"),QueryConstants.EQUAL,true);
							// Names are compared ignoring case, which matches the join on line 57.
							// When a pending row already exists, it is reused so the rows built
							// below point at that same row's VENDOR_ID.
							if(modifyDO.getRow("ACPVendorDetails", acpVenderRowNamecri) == null){
								modifyDO.addRow(vendorRow);
							}else{
								vendorRow =modifyDO.getRow("ACPVendorDetails", acpVenderRowNamecri);
							}
						}

						if(!isProdIdExists){
							prodRow = new Row("ACPProductDetails");
							prodRow.set("PRODUCT_NAME", ds.getValue("PRODUCT_NAME"));
							Criteria acpProductRowNamecri = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), prodRow.get("PRODUCT_NAME"),QueryConstants.EQUAL,true);
							// Same case-insensitive reuse as for vendors, keyed on product name.
							if(modifyDO.getRow("ACPProductDetails", acpProductRowNamecri) == null){
								modifyDO.addRow(prodRow);
							}else{
								prodRow = modifyDO.getRow("ACPProductDetails", acpProductRowNamecri);
							}
						}

						if(!isProdVendorExists){
							prodVendorRow = new Row("ACPProductVendorRel");
							// If the vendor or product was not found in the database, the ids come
							// from the pending row built above in this iteration.
							prodVendorRow.set("VENDOR_ID", (isVendorIdExists) ? ds.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
							prodVendorRow.set("PRODUCT_ID", (isProdIdExists) ? ds.getValue("PRODUCT_ID") : prodRow.get("PRODUCT_ID"));
							Criteria acpProdVendorRowcri = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), prodVendorRow.get("VENDOR_ID"),QueryConstants.EQUAL);
							acpProdVendorRowcri = acpProdVendorRowcri.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), prodVendorRow.get("PRODUCT_ID"),QueryConstants.EQUAL));
							if(modifyDO.getRow("ACPProductVendorRel", acpProdVendorRowcri) == null){
								modifyDO.addRow(prodVendorRow);
							}else{
								prodVendorRow = modifyDO.getRow("ACPProductVendorRel", acpProdVendorRowcri);
							}
						}

						if(!isResPolicyProdExists) {
							resProdVendorRow = new Row("ResPolicyToProductsRel");
							resProdVendorRow.set("RESOURCE_ID", ds.getValue("RESOURCE_ID"));
							resProdVendorRow.set("PRODUCT_VENDOR_ID",(isProdVendorExists) ? ds.getValue("PRODUCT_VENDOR_ID") : prodVendorRow.get("PRODUCT_VENDOR_ID"));
							// Nothing is added when an identical row is already pending.
							if(modifyDO.findRow(resProdVendorRow)==null) {
								modifyDO.addRow(resProdVendorRow);
							}
						}

						if(!isExeProdVendorExists){
							exeProdVendorRow = new Row("ACPExeProductVendorRel");
							// The executable link hangs off either the existing product-vendor
							// relation or the one just created for this row.
							exeProdVendorRow.set("PRODUCT_VENDOR_ID", (isProdVendorExists) ? ds.getValue("PRODUCT_VENDOR_ID") : prodVendorRow.get("PRODUCT_VENDOR_ID"));
							exeProdVendorRow.set("EXECUTABLE_ID", Long.parseLong(unknownApps.get("EXECUTABLE_ID").toString()));
							Criteria acpExeProdvenderRowcri = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), exeProdVendorRow.get("PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
							acpExeProdvenderRowcri = acpExeProdvenderRowcri.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeProdVendorRow.get("EXECUTABLE_ID"),QueryConstants.EQUAL));
							if(modifyDO.getRow("ACPExeProductVendorRel", acpExeProdvenderRowcri) == null){
								modifyDO.addRow(exeProdVendorRow);
							}else{
								exeProdVendorRow = modifyDO.getRow("ACPExeProductVendorRel", acpExeProdvenderRowcri);
							}
						}

						if(!isHashExeProdVendorExists){
							hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
							hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", (isExeProdVendorExists) ? ds.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
							hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
							hashExeProdVendorRow.set("IS_VERIFIED", isVerified);
							hashExeProdVendorRow.set("LAST_UPDATED_TIME", lastUpdatedTime);
							hashExeProdVendorRow.set("CUSTOMER_ID", customerId);
							Criteria acpHashExeProdriderRowcri = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"),QueryConstants.EQUAL);
							acpHashExeProdriderRowcri = acpHashExeProdriderRowcri.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashExeProdVendorRow.get("FILE_HASH_ID"),QueryConstants.EQUAL));
							// IS_VERIFIED is part of the duplicate check, so the same link with a
							// different verification value is added as a separate row.
							acpHashExeProdriderRowcri = acpHashExeProdriderRowcri.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), hashExeProdVendorRow.get("IS_VERIFIED"),QueryConstants.EQUAL));
							if(modifyDO.getRow("ACPHashExeProductVendorRel", acpHashExeProdriderRowcri) == null){
								modifyDO.addRow(hashExeProdVendorRow);
							}
						}
						result++;
						// These are cleared so the next result row cannot pick up this row's rows
						// by accident.
						vendorRow = null;
						prodRow = null;
						prodVendorRow = null;
						exeProdVendorRow = null;
						hashExeProdVendorRow = null;
						resProdVendorRow = null;
						
					}
					// The batch is written once per page. A new data object follows, so the next
					// page starts empty. Rows written in earlier pages are then found through the
					// query joins rather than through this object.
					if((result > 0) && !modifyDO.isEmpty()){
						DataAccess.add(modifyDO);
						modifyDO = DataAccess.constructDataObject();
					}
				}

				// range_end is the page length, not an end index, so the start moves forward by
				// one page. For example, 0 becomes 2500, then 5000.
				range_start = range_start + range_end;

				// A new connection is taken for each page, so the data set and connection are
				// closed here before the next iteration.
				try {
					if (ds != null) { ds.close(); }
					if (conn != null) { conn.close(); }
				}catch (Exception e) {
					appCtrlLogger.log(Level.WARNING,"ACPDataMigration: Exception in closing Data Set & Connection", e);
				}

			} while (result == range_end);
			//Setting flag status to 1 as data migration completed
			AppCtrlParamUtil.updateAppCtrlParameter(flag_status, String.valueOf(1));
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: ResPolicyToProductRel migration completed");
		} catch (Exception ex) {
			// A failure is only logged. The flag stays unset, so the next run repeats the
			// migration. Pages committed before the failure remain, and the joins treat them as
			// existing.
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating Res Policy to product rel: ", ex);
		} finally {
			try {
				// This closes whatever the failing iteration left open. On normal exit, these
				// objects were already closed inside the loop.
				if (ds != null) { ds.close(); }
				if (conn != null) { conn.close(); }
			}catch (Exception e) {
				appCtrlLogger.log(Level.WARNING,"ACPDataMigration: Exception in closing Data Set & Connection", e);
			}
		}
	}
}

package com.me.smp.applicationcontrol.onpremise;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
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

/**
 * Scheduler task that copies boundary-to-product links from the repository tables into the ACP
 * product, vendor and executable tables, creating any ACP rows that are still missing.
 */
public class AppCtrlDataMigration implements SchedulerExecutionInterface
{

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

	/**
	 * Deletes the given parameter rows. A failure is only logged and never reaches the caller.
	 */
	private static void removeMigrationKeys(String[] keys) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), keys, 8);
			DataAccess.delete("AppCtrlParams", criteria);
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Migration keys removed successfully");
		}
		catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while removing migration keys", e);
		}
	}
	
	private void populateBoundaryProductRel(String key, HashMap unknownApps, Long customerID) {
			String sourceMethod = "populateBoundaryProductRel";
			Connection connection = null;
			DataSet dataSet = null;
			try {

				// Any stored value for the key means the migration already finished, so the method
				// returns at once.
				Object paramValue = AppCtrlParamUtil.getAppCtrlParameterFromDB(key);

				if(paramValue != null) {
					appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: productToBoundaryRel data populated key exists so skipping");
					return;
				}
				
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ProductToBoundaryRel"));
				Join prodRepoToProdBoundaryJoin = new Join("ProductToBoundaryRel", "ProductDetailsRepo", new String[] { "PRODUCT_DETAILS_ID" }, new String[] { "PRODUCT_DETAILS_ID" }, 2);
				selectQuery.addJoin(prodRepoToProdBoundaryJoin);

				Join vendorRepoToProdRepoJoin = new Join("ProductDetailsRepo", "VendorRepo", new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" }, 1);
				selectQuery.addJoin(vendorRepoToProdRepoJoin);
				
				Criteria prodCriteria = new Criteria(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), 0, true);
				Join productRepoToProdJoin = new Join("ProductDetailsRepo", "ACPProductDetails", prodCriteria, 1);
				selectQuery.addJoin(productRepoToProdJoin);
				
				
				Criteria vendorCriteria = new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), 0, true);

				// Vendors without a name fall back to the unknown-apps vendor
				vendorCriteria = vendorCriteria
					   .or(new Criteria(Column.getColumn("VendorRepo", "VENDOR_NAME"), null, 0)
						   .and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownApps.get("VENDOR_ID"), 0)));
				
				Join vendorRepoToVendorJoin = new Join("VendorRepo", "ACPVendorDetails", vendorCriteria, 1);
				selectQuery.addJoin(vendorRepoToVendorJoin);
				
				Criteria prodVendorCrit = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0)
										 .and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0));

				Join productVendorJoin = new Join("ACPProductDetails", "ACPProductVendorRel", prodVendorCrit, 1);
				selectQuery.addJoin(productVendorJoin);

				Criteria exeProdVendorCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), 0);
				// The exe and hash joins are limited to the unknown-apps executable and file hash,
				// so only links for those ids count as existing.
				exeProdVendorCriteria = exeProdVendorCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownApps.get("EXECUTABLE_ID"), 0));
				Join exeProdVendorJoin = new Join("ACPProductVendorRel", "ACPExeProductVendorRel", exeProdVendorCriteria, 1);
				selectQuery.addJoin(exeProdVendorJoin);

				Criteria hashExeProdVendorCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
				hashExeProdVendorCriteria = hashExeProdVendorCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), unknownApps.get("FILE_HASH_ID"), 0));
				Join hashExeProdVendorJoin = new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVendorCriteria, 1);
				selectQuery.addJoin(hashExeProdVendorJoin);

				// Matches a boundary link only when both the boundary and the product-vendor pair
				// already exist.
				Criteria boundaryCriteria = new Criteria(Column.getColumn("ProductToBoundaryRel", "BOUNDARY_ID"), Column.getColumn("ProductsToBoundaryRel", "BOUNDARY_ID"), 0)
					.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ProductsToBoundaryRel", "PRODUCT_VENDOR_ID"), 0));
				Join productsToBoundaryJoin = new Join("ACPProductVendorRel", "ProductsToBoundaryRel", boundaryCriteria, 1);
				selectQuery.addJoin(productsToBoundaryJoin);

				selectQuery.addSelectColumn(Column.getColumn("ProductToBoundaryRel", "BOUNDARY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ProductsToBoundaryRel", "BOUNDARY_ID", "NEW_BOUNDARY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "VENDOR_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("VendorRepo", "IS_VERIFIED"));
				selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));

				// Sorting by product name keeps the page order stable between the range queries.
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ProductDetailsRepo", "PRODUCT_NAME"), true));

				// Grouping on every selected column collapses duplicate rows that the joins
				// produce.
				selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
				
				int index = 0;
				int start = 0;
				int offset = 2500;
				DataObject dataObject = DataAccess.constructDataObject();
				Long currentTime = System.currentTimeMillis();

				// Pages through the result 2500 rows at a time and stops when a page comes back
				// short. For example, 6000 rows run as pages of 2500, 2500 and 1000, and the loop
				// ends after the third. Exactly 5000 rows need a third, empty page before the loop
				// ends.
				do {
					selectQuery.setRange(new Range(start, offset)); // Update Range
					// A new connection is opened for each page and closed at the end of that page.
					connection = RelationalAPI.getInstance().getConnection();

					dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
					if (dataSet != null) {
						index = 0; 

						Boolean isVendorExists = false;
						Boolean isProdExists = false;
						Boolean isProdVendorExists = false;
						Boolean isExeProdVendorExists = false;
						Boolean isHashExeProdVendorExists = false;
						Boolean isProdBoundaryExists = false;
						Row vendorRow = null;
						Row prodRow = null;
						Row prodVendorRow = null;
						Row exeProdVendorRow = null;
						Row hashExeProdVendorRow = null;
						Row prodBoundaryRow = null;
						// Each ACP id that is null in the row means its left join found nothing,
						// so that row must be created. A row that is created is reused by the
						// later levels: vendor and product, then product-vendor, then boundary and
						// exe link, then hash link.
						while (dataSet.next()) {
							isVendorExists = dataSet.getValue("VENDOR_ID") != null;
							isProdExists = dataSet.getValue("PRODUCT_ID") != null;
							isProdVendorExists = dataSet.getValue("PRODUCT_VENDOR_ID") != null;
							isExeProdVendorExists = dataSet.getValue("EXE_PRODUCT_VENDOR_ID") != null;
							isHashExeProdVendorExists = dataSet.getValue("HASH_EXE_PROD_VENDOR_ID") != null;
							isProdBoundaryExists = dataSet.getValue("NEW_BOUNDARY_ID") != null;
							// Vendors with no verification flag are stored as uncertified.
							Integer verificationStatus = dataSet.getValue("IS_VERIFIED") != null ? Integer.parseInt(dataSet.getValue("IS_VERIFIED").toString()) : AppCtrlConstants.UNCERTIFIED_VENDOR.intValue();
							if (!isVendorExists) {
								vendorRow = new Row("ACPVendorDetails");
								vendorRow.set("VENDOR_NAME", dataSet.getValue("VENDOR_NAME"));
								Criteria vendorRowCrit = new Criteria(
								                    Column.getColumn("ACPVendorDetails", "VENDOR_NAME"),
								                    vendorRow.get("VENDOR_NAME"), 0, true);
								// Looks in the pending data object first, so many source rows with
								// the same vendor name in one page yield a single new vendor row.
								if(dataObject.getRow("ACPVendorDetails", vendorRowCrit) == null){
									dataObject.addRow(vendorRow);
								}else{
									vendorRow = dataObject.getRow("ACPVendorDetails", vendorRowCrit);
								}
							}
							if (!isProdExists) {
								prodRow = new Row("ACPProductDetails");
								prodRow.set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
									
								Criteria prodRowCriteria = new Criteria(
								                    Column.getColumn("ACPProductDetails", "PRODUCT_NAME"),
								                    prodRow.get("PRODUCT_NAME"), 0, true);
								if(dataObject.getRow("ACPProductDetails", prodRowCriteria) == null){
									dataObject.addRow(prodRow);
								}
								else{
									prodRow = dataObject.getRow("ACPProductDetails", prodRowCriteria);
								}
							}

							if (!isProdVendorExists) {
								prodVendorRow = new Row("ACPProductVendorRel");
								// When the vendor or product was created above, its id comes from
								// the pending row rather than from the query.
								prodVendorRow.set("VENDOR_ID", (isVendorExists) ? dataSet.getValue("VENDOR_ID") : vendorRow.get("VENDOR_ID"));
								prodVendorRow.set("PRODUCT_ID", (isProdExists) ? dataSet.getValue("PRODUCT_ID") : prodRow.get("PRODUCT_ID"));
								Criteria prodVendorRowCrit = new Criteria(
								                    Column.getColumn("ACPProductVendorRel", "VENDOR_ID"),
								                    prodVendorRow.get("VENDOR_ID"), 0);
								prodVendorRowCrit = prodVendorRowCrit.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"),prodVendorRow.get("PRODUCT_ID"), 0));
								
								if(dataObject.getRow("ACPProductVendorRel", prodVendorRowCrit) == null){
									dataObject.addRow(prodVendorRow);
								}
								else{
									prodVendorRow = dataObject.getRow("ACPProductVendorRel", prodVendorRowCrit);
								}
							}

							if (!isProdBoundaryExists) {
								prodBoundaryRow = new Row("ProductsToBoundaryRel");
								prodBoundaryRow.set("BOUNDARY_ID", dataSet.getValue("BOUNDARY_ID"));
								prodBoundaryRow.set("PRODUCT_VENDOR_ID", (isProdVendorExists) ? dataSet.getValue("PRODUCT_VENDOR_ID") : prodVendorRow.get("PRODUCT_VENDOR_ID"));
								// findRow compares the whole row, so the same boundary and
								// product-vendor pair is queued only once per page.
								if(dataObject.findRow(prodBoundaryRow) == null){
									dataObject.addRow(prodBoundaryRow);
								}
								
							}

							if (!isExeProdVendorExists) {
								exeProdVendorRow = new Row("ACPExeProductVendorRel");
								exeProdVendorRow.set("PRODUCT_VENDOR_ID", (isProdVendorExists) ? dataSet.getValue("PRODUCT_VENDOR_ID") : prodVendorRow.get("PRODUCT_VENDOR_ID"));
								// unknownApps must hold EXECUTABLE_ID and FILE_HASH_ID. A missing
								// value throws here, and the outer catch leaves the key unset.
								exeProdVendorRow.set("EXECUTABLE_ID", Long.parseLong(unknownApps.get("EXECUTABLE_ID").toString()));	
								Criteria exeProdVendorRowCrit = new Criteria(
								                    Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"),
								                    exeProdVendorRow.get("PRODUCT_VENDOR_ID"), 0);
								exeProdVendorRowCrit = exeProdVendorRowCrit.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),exeProdVendorRow.get("EXECUTABLE_ID"), 0));
								
								if(dataObject.getRow("ACPExeProductVendorRel", exeProdVendorRowCrit) == null){
									dataObject.addRow(exeProdVendorRow);
								}
								else{
									exeProdVendorRow = dataObject.getRow("ACPExeProductVendorRel", exeProdVendorRowCrit);
								}
							}

							if (!isHashExeProdVendorExists) {
								hashExeProdVendorRow = new Row("ACPHashExeProductVendorRel");
								hashExeProdVendorRow.set("EXE_PRODUCT_VENDOR_ID", (isExeProdVendorExists) ? dataSet.getValue("EXE_PRODUCT_VENDOR_ID") : exeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"));
								hashExeProdVendorRow.set("FILE_HASH_ID", Long.parseLong(unknownApps.get("FILE_HASH_ID").toString()));
								hashExeProdVendorRow.set("IS_VERIFIED", verificationStatus);
								hashExeProdVendorRow.set("LAST_UPDATED_TIME", currentTime);
								hashExeProdVendorRow.set("CUSTOMER_ID", customerID);
								Criteria hashelCrit = new Criteria(
													Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),
													hashExeProdVendorRow.get("EXE_PRODUCT_VENDOR_ID"), 0);
								hashelCrit = hashelCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"),hashExeProdVendorRow.get("FILE_HASH_ID"), 0));
								// IS_VERIFIED is part of the match, so the same link with a
								// different status is queued as a separate row.
								hashelCrit = hashelCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),hashExeProdVendorRow.get("IS_VERIFIED"), 0));
								
								if(dataObject.getRow("ACPHashExeProductVendorRel", hashelCrit) == null){
									dataObject.addRow(hashExeProdVendorRow);
								}
							}

							index++;

							// Clears the held rows so an id from one source row can never be used
							// for the next one.
							vendorRow = null;
							prodRow = null;
							prodVendorRow = null;
							exeProdVendorRow = null;
							hashExeProdVendorRow = null;
							prodBoundaryRow = null;
						}
						// Commits one page at a time. A fresh data object is made after each
						// commit so the next page does not add these rows again.
						if(index > 0 && !dataObject.isEmpty()){
							DataAccess.add(dataObject);	
							dataObject = DataAccess.constructDataObject();
						}
					}
					// Moves the range window by one full page, whatever the page returned.
					start += offset;
					
					//Closing resources
					try {
						if (dataSet != null) {
							dataSet.close();
						}
						if (connection != null) {
							connection.close();
						}
					} catch (Exception e) {
						appCtrlLogger.log(Level.WARNING, "ACPDataMigration: Exception in closing Data Set & Connection", e);
					}
				} while (index == offset);
				// The done-marker is written only after every page has been added. Any exception
				// skips this line, so the next run starts over. Rows already committed by earlier
				// pages are then found by the left joins and are not created again.
				AppCtrlParamUtil.updateAppCtrlParameter(key, String.valueOf(1));
				appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: BoundaryToProductRel data migration completed");

			} catch(Exception ex) {
				appCtrlLogger.log(Level.SEVERE, "ACPDataMigration: Exception occurred while populating boundary to product rel: ", ex);
			}
			finally {
				// Closes whatever the last page left open when an exception ends the loop early.
				try {
					if (dataSet != null) {
						dataSet.close();
					}
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
					appCtrlLogger.log(Level.WARNING, "ACPDataMigration: Exception in closing Data Set & Connection", e);
				}
			}
			
		}

	

}

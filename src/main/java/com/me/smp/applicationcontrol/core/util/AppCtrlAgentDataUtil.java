/*
 * Takes application scan entries (JSON objects with short keys such as FN, SH, VN, PN, plus an
 * optional parent entry under PED), fills in missing properties, and writes them into vendor,
 * product, file hash and executable tables, then into the relation tables that link them to each
 * other and to a resource. The order of steps is fixed: preProcessScanData normalises the entries,
 * populateIndividualRepoData fills the bean with the ids of the four base tables, and
 * populateMappingData builds the product-vendor, executable and hash relations in that order. Each
 * step reads ids that the earlier steps left in the shared AppCtrlAgentDataBean. Each
 * add-or-update method first loads candidate rows into a DataObject and matches entries against it
 * in memory. It then adds only missing rows, persists once, and reads the generated ids back into
 * lookup maps. Certificate data and store app data are handled separately from the same kind of
 * scan input.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlAgentDataBean;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlExeDataBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; all state between steps travels in the AppCtrlAgentDataBean passed in
 * or returned.
 */
public class AppCtrlAgentDataUtil {

	/**
	 * Failures in the public methods are logged here and then turned into a null return, a -1
	 * return or a silent return, instead of being thrown.
	 */
	private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");

	/**
	 * Narrows selectQuery to rows whose (leftCol, rightCol) pair equals one of the key pairs,
	 * keeping any criteria already set on the query.
	 */
	private static void modifySelectQueryForLookup(SelectQuery selectQuery, Column leftCol, Column rightCol, MultiValuedMap<Long, Long> keys) {
		String concatSyntax = "STRING_CONCAT";
		String columnName = "CONCAT_REL_COL";
		// The report API's flag picks the function name; a null flag is treated the same as false.
		Boolean isOldMSSQL = DCApiFactoryProvider.getReportAPI().isOldMSSQL();
		if (isOldMSSQL != null && isOldMSSQL) {
			concatSyntax = "STRING_CONCAT_BEFORE_MSSQL_2012";
		}
		Column relFunctionColumn = Column.createFunction(concatSyntax, new Object[] { leftCol, "####", rightCol });
		relFunctionColumn.setColumnAlias(columnName);
		relFunctionColumn.setDataType("CHAR");
		// Builds the criterion for one pair: leftCol equals the key and rightCol equals the value.
		BiFunction<Long, Long, Criteria> unionizer = (val1, val2) -> {
			Criteria criteria1 = new Criteria(leftCol, val1, QueryConstants.EQUAL);
			criteria1 = criteria1.and(new Criteria(rightCol, val2, QueryConstants.EQUAL));
			return criteria1;
		};
		// Pairs are ORed together; for keys {(5,7),(5,9)} the result is (L=5 AND R=7) OR (L=5 AND
		// R=9). The ArrayListValuedHashMap can hold the same pair twice, which only repeats a
		// term.
		Criteria criteria = null;
		for(Map.Entry<Long, Long> key : keys.entries()){
			if (criteria == null) {
				criteria = unionizer.apply(key.getKey(), key.getValue());
				continue;
			}
			criteria = criteria.or(unionizer.apply(key.getKey(), key.getValue()));
		}
		// Existing criteria are ANDed after the pair filter, so callers must set their own
		// criteria before calling this (populateMappingData sets CUSTOMER_ID first for this
		// reason).
		if (selectQuery.getCriteria() != null) {
			criteria = criteria.and(selectQuery.getCriteria());
		}
		selectQuery.setCriteria(criteria);
	}
	
	/**
	 * Resolves one entry's names to ids through the bean and adds one key pair to key, chosen by
	 * type. Type 0 gives (vendorId, productId), type 1 gives (productVendorId, executableId) and
	 * type 2 gives (exeProductVendorId, fileHashId); any other type adds nothing.
	 */
	private static MultiValuedMap<Long, Long> fetchKeyString(JSONObject exeObj, int type, AppCtrlAgentDataBean dataBean, MultiValuedMap<Long, Long> key) {
		String vendorName = exeObj.getString("VN");
		String teamID = exeObj.getString("TI");
		String productName = exeObj.getString("PN");
		String bundleId = exeObj.getString("BI");
		String fileName = exeObj.getString("FN");
		exeObj.getString("CN");
		String sha256 = exeObj.getString("SH");
		
		// These lookups need the maps filled by populateIndividualRepoData, and the entry must
		// already be normalised so every getString above finds its key.
		long executableID = dataBean.fetchExeID(fileName);
		long fileHashID = dataBean.fetchFileHashID(sha256);
		long productID = dataBean.fetchProductID(productName, bundleId);
		long vendorID = dataBean.fetchVendorID(vendorName, teamID);
		switch (type) {
			case 0:{
				key.put(vendorID, productID);
				break;
			}
			case 1:{
				// Type 1 depends on the product-vendor map that addProdVendorRel stores in the
				// bean.
				key.put(dataBean.getProdVendorMapId(vendorID, productID), executableID);
				break;
			}
			case 2: {
				// Type 2 also depends on the exe-product-vendor map that addExeProdVendorRel
				// stores, so both must have run first.
				key.put(dataBean.getExeProdVendorMapId(dataBean.getProdVendorMapId(vendorID, productID), executableID), fileHashID);
				break;
			}
		}
		
		return key;
	}
	
	

	/**
	 * Collects one key pair per entry and one more per non-empty parent, all in a single multimap;
	 * the parent's pair is added before the child's.
	 */
	private static MultiValuedMap<Long, Long> fetchKeySet(JSONArray scanData, AppCtrlAgentDataBean dataBean,int type) {
			MultiValuedMap<Long,Long> map = new ArrayListValuedHashMap();
			for (int ind = 0; ind < scanData.length(); ind++) {
				JSONObject exeObj = scanData.getJSONObject(ind);
				JSONObject parentObj = exeObj.has("PED") ? exeObj.getJSONObject("PED") : new JSONObject();
				if(parentObj.length()!=0) fetchKeyString(parentObj,type,dataBean,map);
				fetchKeyString(exeObj,type,dataBean,map);
			}
		return map;
	}
	
	/**
	 * Makes sure a vendor row exists for each (name, team id, platform) of the entries and their
	 * parents. It returns a map from (name, team id) to VENDOR_ID, or null on any exception.
	 */
	public static MultiKeyMap addOrUpdateVendorData(JSONArray scanDataArr, Set<String> vendorNames) {
		try {
			// Prefetches by name only; the full three-column match is then done in memory against
			// this DataObject, so a vendor missing from it is added as a new row.
			Criteria vendorCrit = new Criteria(new Column("ACPVendorDetails", "VENDOR_NAME"), vendorNames.toArray(), QueryConstants.IN,true);
			DataObject vendorDo = DataAccess.get("ACPVendorDetails", vendorCrit);
			// Ends up holding the PT of the last entry read, and only rows with that platform go
			// into the returned map. For an empty array it stays 0.
			Integer platform = 0;
			for (int ind = 0; ind < scanDataArr.length(); ind++) {
				JSONObject exeObject = scanDataArr.getJSONObject(ind);
				JSONObject parentObject = exeObject.has("PED") ? exeObject.getJSONObject("PED"): new JSONObject();
				String vendorName = exeObject.getString("VN");
				String teamId = exeObject.getString("TI");
				Integer platformType = exeObject.getInt("PT");
				platform = platformType;
				vendorCrit = new Criteria(new Column("ACPVendorDetails", "VENDOR_NAME"), vendorName, QueryConstants.EQUAL,true);
				vendorCrit = vendorCrit.and(new Criteria(new Column("ACPVendorDetails", "TEAM_ID"), teamId, QueryConstants.EQUAL,true));		
				vendorCrit = vendorCrit.and(new Criteria(new Column("ACPVendorDetails", "PLATFORM_ID"), platformType, QueryConstants.EQUAL));		
				// Rows added earlier in this loop are also in vendorDo, so two entries with the
				// same vendor add only one row.
				Row vendorRow = vendorDo.getRow("ACPVendorDetails", vendorCrit);
				if (vendorRow == null) {
					vendorRow = new Row("ACPVendorDetails");
					vendorRow.set("VENDOR_NAME", vendorName);
					vendorRow.set("TEAM_ID", teamId);
					vendorRow.set("PLATFORM_ID", platformType);
					vendorDo.addRow(vendorRow);
				}
					// A parent vendor is matched on its own platform value; a new row uses the
					// entry's platformType.
					if (parentObject.length() != 0) {
						String parentVendorName = parentObject.getString("VN");
						String parentTeamId = parentObject.getString("TI");
						Integer parentPlatform = parentObject.getInt("PT");
						vendorCrit = new Criteria(new Column("ACPVendorDetails", "VENDOR_NAME"), parentVendorName, QueryConstants.EQUAL,true);
						vendorCrit = vendorCrit.and(new Criteria(new Column("ACPVendorDetails", "TEAM_ID"), parentTeamId, QueryConstants.EQUAL,true));		
						vendorCrit = vendorCrit.and(new Criteria(new Column("ACPVendorDetails", "PLATFORM_ID"), parentPlatform, QueryConstants.EQUAL));		
						vendorRow = vendorDo.getRow("ACPVendorDetails", vendorCrit);
						if (vendorRow == null) {
							vendorRow = new Row("ACPVendorDetails");
							vendorRow.set("VENDOR_NAME", parentVendorName);
							vendorRow.set("TEAM_ID", parentTeamId);
							vendorRow.set("PLATFORM_ID", platformType);
							vendorDo.addRow(vendorRow);
						}
					}
			}
			// update persists the added rows and returns the DataObject that is read below, which
			// is where VENDOR_ID values for the new rows are taken from.
			vendorDo = (DataObject) SyMUtil.getPersistence().update(vendorDo);
			MultiKeyMap vendorMap = new MultiKeyMap();
			
			Iterator vendors = vendorDo.getRows("ACPVendorDetails");
			while(vendors.hasNext()) {
				Row vendorRow = (Row)vendors.next();
				// Rows fetched for other platforms are skipped; two rows with the same name and
				// team id on the same platform would leave the last one read in the map.
				if (vendorRow.get("PLATFORM_ID").equals(platform)) {
					vendorMap.put(vendorRow.get("VENDOR_NAME").toString(), vendorRow.get("TEAM_ID").toString(), vendorRow.getLong("VENDOR_ID"));
				}
			}
			return vendorMap;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while processing vendor details", e);
			return null;
		}
	}


	/**
	 * Same pattern as the vendor method, for products keyed by (product name, bundle id,
	 * platform). The returned map goes from (name, bundle id) to PRODUCT_ID, or is null on any
	 * exception.
	 */
	public static MultiKeyMap addOrUpdateProductDetails(JSONArray scanDataArr, Set<String> productNames) {
		try {
			Criteria productCrit = new Criteria(new Column("ACPProductDetails", "PRODUCT_NAME"), productNames.toArray(), QueryConstants.IN,true);
			DataObject productDO = DataAccess.get("ACPProductDetails", productCrit);
			Integer platform = 0;
			for (int ind = 0; ind < scanDataArr.length(); ind++) {
				JSONObject exeObject = scanDataArr.getJSONObject(ind);
				JSONObject parentObject = exeObject.has("PED") ? exeObject.getJSONObject("PED"): new JSONObject();
				String productName = exeObject.getString("PN");
				String bundleId = exeObject.getString("BI");
				Integer platformType = exeObject.getInt("PT");
				// As with vendors, the filter platform is the last entry's PT, or 0 for an empty
				// array.
				platform = platformType;
				productCrit = new Criteria(new Column("ACPProductDetails", "PRODUCT_NAME"), productName, QueryConstants.EQUAL,true);
				productCrit = productCrit.and(new Criteria(new Column("ACPProductDetails", "BUNDLE_ID"), bundleId, QueryConstants.EQUAL,true));		
				productCrit = productCrit.and(new Criteria(new Column("ACPProductDetails", "PLATFORM_ID"), platformType, QueryConstants.EQUAL));		
				Row productRow = productDO.getRow("ACPProductDetails", productCrit);
				if (productRow == null) {
					productRow = new Row("ACPProductDetails");
					productRow.set("PRODUCT_NAME", productName);
					productRow.set("BUNDLE_ID", bundleId);
					productRow.set("PLATFORM_ID", platformType);
					productDO.addRow(productRow);
				}
					// A parent product is matched on its own platform value; a new row uses the
					// entry's platformType.
					if (parentObject.length() != 0) {
						String parentProductName = parentObject.getString("PN");
						String parentBundleId = parentObject.getString("BI");
						Integer parentPlatform = parentObject.getInt("PT");
						productCrit = new Criteria(new Column("ACPProductDetails", "PRODUCT_NAME"), parentProductName, QueryConstants.EQUAL,true);
						productCrit = productCrit.and(new Criteria(new Column("ACPProductDetails", "BUNDLE_ID"), parentBundleId, QueryConstants.EQUAL,true));		
						productCrit = productCrit.and(new Criteria(new Column("ACPProductDetails", "PLATFORM_ID"), parentPlatform, QueryConstants.EQUAL));		
						productRow = productDO.getRow("ACPProductDetails", productCrit);
						if (productRow == null) {
							productRow = new Row("ACPProductDetails");
							productRow.set("PRODUCT_NAME", parentProductName);
							productRow.set("BUNDLE_ID", parentBundleId);
							productRow.set("PLATFORM_ID", platformType);
							productDO.addRow(productRow);
						}
					}
			}
			// Persist first, then read PRODUCT_ID from the DataObject returned by update.
			productDO = (DataObject) SyMUtil.getPersistence().update(productDO);
			MultiKeyMap productMap = new MultiKeyMap();
			
			Iterator<Row> products = productDO.getRows("ACPProductDetails");
			while(products.hasNext()) {
				Row productRow = products.next();
				if (productRow.get("PLATFORM_ID").equals(platform)) {
					productMap.put(productRow.get("PRODUCT_NAME").toString(), productRow.get("BUNDLE_ID").toString(), productRow.getLong("PRODUCT_ID"));
				}
			}
			return productMap;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while populating product data", e);
			return null;
		}
	
	}
	
	/**
	 * Adds or refreshes one file hash row per (hash, platform, customer) and returns a map from
	 * SHA256_HASH to FILE_HASH_ID. Rows come only from this customer, and the result is null on
	 * any exception.
	 */
	public static HashMap addOrUpdateFileHashData(JSONArray scanDataArr, Set<String> fileHashes, Long customerID) {
		try {
			Criteria fileHashCrit = new Criteria(new Column("ACPFileHashDetails", "SHA256_HASH"), fileHashes.toArray(), QueryConstants.IN);
			fileHashCrit = fileHashCrit.and(new Criteria(new Column("ACPFileHashDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
			DataObject fileHashDO = DataAccess.get("ACPFileHashDetails", fileHashCrit);
			Integer platform = 0;
			for (int ind = 0; ind < scanDataArr.length(); ind++) {
				JSONObject exeObject = scanDataArr.getJSONObject(ind);
				JSONObject parentObject = exeObject.has("PED") ? exeObject.getJSONObject("PED") : new JSONObject();
				String sha256 = exeObject.getString("SH");
				String productVersion = exeObject.getString("PV");
				String fileVersion = exeObject.getString("FV");
				// An entry whose hash was defaulted to unknown-acp by preprocessing is also stored
				// under the file name unknown-acp, whatever its FN says.
				String fileName = sha256.equalsIgnoreCase("unknown-acp") ? "unknown-acp" :exeObject.getString("FN");
				Integer fileHashType = exeObject.getInt("FHT");
				Integer archType = exeObject.getInt("AT");
				Integer platformType = exeObject.getInt("PT");
				platform = platformType;
				fileHashCrit = new Criteria(new Column("ACPFileHashDetails", "SHA256_HASH"), sha256, QueryConstants.EQUAL);
				fileHashCrit = fileHashCrit.and(new Criteria(new Column("ACPFileHashDetails", "PLATFORM_ID"), platformType, QueryConstants.EQUAL));
				fileHashCrit = fileHashCrit.and(new Criteria(new Column("ACPFileHashDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
				Row fileHashRow = fileHashDO.getRow("ACPFileHashDetails", fileHashCrit);
				// New rows take every property; existing rows get only their version, name, hash
				// type and arch type rewritten, so hash, platform and customer never change here.
				if (fileHashRow == null) {
					fileHashRow = new Row("ACPFileHashDetails");
					fileHashRow.set("SHA256_HASH", sha256);
					fileHashRow.set("FILE_VERSION", fileVersion);
					fileHashRow.set("FILE_NAME", fileName);
					fileHashRow.set("PRODUCT_VERSION", productVersion);
					fileHashRow.set("HASH_TYPE", fileHashType);
					fileHashRow.set("ARCH_TYPE", archType);
					fileHashRow.set("PLATFORM_ID", platformType);
					fileHashRow.set("CUSTOMER_ID", customerID);
					fileHashDO.addRow(fileHashRow);
				}else {
					fileHashRow.set("FILE_VERSION", fileVersion);
					fileHashRow.set("PRODUCT_VERSION", productVersion);
					fileHashRow.set("FILE_NAME", fileName);
					fileHashRow.set("HASH_TYPE", fileHashType);
					fileHashRow.set("ARCH_TYPE", archType);
					fileHashDO.updateRow(fileHashRow);
				}
					// A parent gets a row with only hash, name and customer when no row for its
					// hash and customer exists yet. An existing parent row is left as it is.
					if (parentObject.length() != 0) {
						String parentSHA = parentObject.getString("SH");
						// An invalid parent hash ends this entry's iteration, which is already the
						// last step of the loop body.
						if(!SyMUtil.isStringValid(parentSHA)){
							LOGGER.log(Level.INFO, "Skipping parent file hash as it doesn't have mandate data");
							continue;
						}
						fileHashCrit = new Criteria(new Column("ACPFileHashDetails", "SHA256_HASH"), parentSHA, QueryConstants.EQUAL);
						fileHashCrit = fileHashCrit.and(new Criteria(new Column("ACPFileHashDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
						fileHashRow = fileHashDO.getRow("ACPFileHashDetails", fileHashCrit);
						String parentFileName = parentObject.getString("FN");
						if (fileHashRow == null) {
							fileHashRow = new Row("ACPFileHashDetails");
							fileHashRow.set("SHA256_HASH", parentSHA);
							fileHashRow.set("FILE_NAME", parentFileName);
							fileHashRow.set("CUSTOMER_ID", customerID);
							fileHashDO.addRow(fileHashRow);
						}
					}
			}
			// Persist, then build the hash-to-id map from the returned DataObject, limited to the
			// last entry's platform.
			fileHashDO = (DataObject) SyMUtil.getPersistence().update(fileHashDO);
			HashMap fileHashMap = new HashMap();
			Iterator<Row> hashRows = fileHashDO.getRows("ACPFileHashDetails");
			while (hashRows.hasNext()) {
				Row fileHashRow = hashRows.next();
				if (fileHashRow.get("PLATFORM_ID").equals(platform)) {
					fileHashMap.put(fileHashRow.get("SHA256_HASH"), fileHashRow.getLong("FILE_HASH_ID"));
				}
			}
			return fileHashMap;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while processing file hash data", e);
			return null;
		}
	
	}
	
	/**
	 * Adds executable rows keyed by (file name, platform) and returns a map from FILE_NAME to
	 * EXECUTABLE_ID for the last entry's platform, or null on any exception.
	 */
	public static HashMap<String, Long> addOrUpdateExecutableDetails(JSONArray scanData, Set<String> fileNames) {
		try {
			Criteria exeCrit = new Criteria(new Column("ACPExecutableDetails", "FILE_NAME"), fileNames.toArray(), QueryConstants.IN,true);
			DataObject exeDO = DataAccess.get("ACPExecutableDetails", exeCrit);
			Integer platform = 0;
			for (int ind = 0; ind < scanData.length(); ind++) {
				JSONObject exeObject = scanData.getJSONObject(ind);
				JSONObject parentObject = exeObject.has("PED") ? exeObject.getJSONObject("PED") : new JSONObject();
				String fileName = exeObject.getString("FN");
				String companyName = exeObject.getString("CN");
				String fileDescription = exeObject.getString("FD");
				Integer platformType = exeObject.getInt("PT");
				platform = platformType;
				exeCrit = new Criteria(new Column("ACPExecutableDetails", "FILE_NAME"), fileName, QueryConstants.EQUAL,true);
				exeCrit = exeCrit.and(new Criteria(new Column("ACPExecutableDetails", "PLATFORM_ID"), platformType, QueryConstants.EQUAL));
				Row exeRow = exeDO.getRow("ACPExecutableDetails", exeCrit);
				// Existing executable rows are not updated; company name and description are
				// written only when the row is first created.
				if (exeRow == null) {
					exeRow = new Row("ACPExecutableDetails");
					exeRow.set("FILE_NAME", fileName);
					exeRow.set("FILE_DESCRIPTION", fileDescription);
					exeRow.set("COMPANY_NAME", companyName);
					exeRow.set("PLATFORM_ID", platformType);
					exeDO.addRow(exeRow);
				}
					// A parent is matched on its own platform; its new row gets a name, a company
					// and the entry's platformType, but no description.
					if (parentObject.length() != 0) {
						String parentFileName = parentObject.getString("FN");
						String parentcompanyName = parentObject.getString("CN");
						Integer parentPlatform = parentObject.getInt("PT");
						exeCrit = new Criteria(new Column("ACPExecutableDetails", "FILE_NAME"), parentFileName, QueryConstants.EQUAL,true);
						exeCrit = exeCrit.and(new Criteria(new Column("ACPExecutableDetails", "PLATFORM_ID"), parentPlatform, QueryConstants.EQUAL));		
						exeRow = exeDO.getRow("ACPExecutableDetails", exeCrit);
						if (exeRow == null) {
							exeRow = new Row("ACPExecutableDetails");
							exeRow.set("FILE_NAME", parentFileName);
							exeRow.set("COMPANY_NAME", parentcompanyName);
							exeRow.set("PLATFORM_ID", platformType);
							exeDO.addRow(exeRow);
						}
					
					}
			}
			// EXECUTABLE_ID values for new rows are read from the DataObject returned by update.
			exeDO = (DataObject) SyMUtil.getPersistence().update(exeDO);
			HashMap<String, Long> exeMap = new HashMap<>();
			
			Iterator<Row> exeRows = exeDO.getRows("ACPExecutableDetails");
			while(exeRows.hasNext()) {
				Row exeRow = exeRows.next();
				if (exeRow.get("PLATFORM_ID").equals(platform)) {
					exeMap.put((String)exeRow.get("FILE_NAME"), exeRow.getLong("EXECUTABLE_ID"));
				}
			}
			return exeMap;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while updating exe scan data", e);
			return null;
		}
	}
	
	/**
	 * Creates missing ACPProductVendorRel rows for every (vendor, product) pair in the entries and
	 * their parents. It then stores the map (vendorId, productId) to PRODUCT_VENDOR_ID in the
	 * bean, where fetchKeyString type 1 and addOrUpdateMappingData read it.
	 */
	public static void addProdVendorRel(JSONArray scanData, AppCtrlAgentDataBean dataBean){
		try {
			MultiValuedMap<Long, Long> keys = fetchKeySet(scanData, dataBean, 0);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
			Column vendorColumn = Column.getColumn("ACPProductVendorRel","VENDOR_ID");
			Column productColumn = Column.getColumn("ACPProductVendorRel","PRODUCT_ID");
			// Only existing relation rows for these exact pairs are loaded, instead of the whole
			// table.
			modifySelectQueryForLookup(selectQuery, vendorColumn, productColumn, keys);
			selectQuery.addSelectColumn(new Column("ACPProductVendorRel", "*"));
			DataObject prodVendorDO = DataAccess.get(selectQuery);
			// A repeated pair finds the row added for its first occurrence, because added rows are
			// in prodVendorDO too, so each pair is inserted once.
			for (Map.Entry<Long, Long> key : keys.entries()) {
				Criteria criteria = new Criteria(vendorColumn, key.getKey(), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(productColumn, key.getValue(), QueryConstants.EQUAL));
				Row prodVendRow = prodVendorDO.getRow("ACPProductVendorRel", criteria);
				if (prodVendRow == null) {
					prodVendRow = new Row("ACPProductVendorRel");
					prodVendRow.set("VENDOR_ID", key.getKey());
					prodVendRow.set("PRODUCT_ID", key.getValue());
					prodVendorDO.addRow(prodVendRow);
				}
			}
			SyMUtil.getPersistence().update(prodVendorDO);
			// The map is built from prodVendorDO after update, so it covers both fetched and newly
			// added relations.
			MultiKeyMap prodVendorMap = new MultiKeyMap();
			Iterator<Row> relRows = prodVendorDO.getRows("ACPProductVendorRel");
			while (relRows.hasNext()) {
				Row relRow = relRows.next();
				prodVendorMap.put(relRow.get("VENDOR_ID"), relRow.get("PRODUCT_ID"),
					relRow.getLong("PRODUCT_VENDOR_ID"));
			}
		dataBean.setProdVendorMap(prodVendorMap);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while populating ProductVendorRel Mapping ", e);
		}
	}
	
	/**
	 * Same pattern one level up: it links each product-vendor relation id to an executable id. The
	 * map (productVendorId, executableId) to EXE_PRODUCT_VENDOR_ID is stored in the bean for type
	 * 2 keys and for addOrUpdateMappingData.
	 */
	public static void addExeProdVendorRel(JSONArray scanData, AppCtrlAgentDataBean dataBean){
		try {
			// Type 1 keys need the product-vendor map, so addProdVendorRel must have run before
			// this call.
			MultiValuedMap<Long, Long> keys = fetchKeySet(scanData, dataBean, 1);
			Column exeColumn = Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID");
			Column relColumn = Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID");
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPExeProductVendorRel"));
			// Argument order matters: PRODUCT_VENDOR_ID is the left column and EXECUTABLE_ID the
			// right, matching the key and value order of type 1 keys.
			modifySelectQueryForLookup(selectQuery, relColumn, exeColumn, keys);
			selectQuery.addSelectColumn(new Column("ACPExeProductVendorRel", "*"));
			DataObject exeRelDO = DataAccess.get(selectQuery);
			
			for (Map.Entry<Long, Long> key : keys.entries()) {
				Criteria criteria = new Criteria(relColumn, key.getKey(), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(exeColumn,
						key.getValue(), QueryConstants.EQUAL));
				Row exeRelRow = exeRelDO.getRow("ACPExeProductVendorRel", criteria);
				if (exeRelRow == null) {
					exeRelRow = new Row("ACPExeProductVendorRel");
					exeRelRow.set("PRODUCT_VENDOR_ID", key.getKey());
					exeRelRow.set("EXECUTABLE_ID", key.getValue());
					exeRelDO.addRow(exeRelRow);
				}
			}
			SyMUtil.getPersistence().update(exeRelDO);
			Iterator<Row> relRows = exeRelDO.getRows("ACPExeProductVendorRel");
			MultiKeyMap exeProdVendorMap = new MultiKeyMap();
			while (relRows.hasNext()) {
				Row relRow = relRows.next();
				exeProdVendorMap.put(relRow.get("PRODUCT_VENDOR_ID"), relRow.get("EXECUTABLE_ID"),
					relRow.getLong("EXE_PRODUCT_VENDOR_ID"));
			}
			dataBean.setExeProdVendorMap(exeProdVendorMap);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while populating ExeProductVendorRel Mapping ", e);
		}
	}

	/**
	 * Builds the per-resource relations for every entry: the hash relation row, the resource link
	 * row and, when the entry has a parent, the parent-child row. Afterwards it stores the hash
	 * relation and resource link id maps in the bean. Exceptions are logged and the bean is left
	 * partly filled.
	 */
	public static void populateMappingData(JSONArray scanData, AppCtrlAgentDataBean dataBean,long resourceID, long customerid) {
		try{
			// Cutoff for refreshing LAST_UPDATED_TIME: existing rows are touched only when their
			// stored time is at or before this value.
			long scanDataDaysLimit = AppCtrlCommonUtil.getCurrentTimeMillisBeforeNDays(1, System.currentTimeMillis());
			// addOrUpdateMappingData reads resourceID from the bean, so it must be set before any
			// mapping row is built.
			dataBean.resourceID = resourceID;
			// These two calls fill the bean maps that the type 2 keys below depend on, so they
			// cannot be moved after fetchKeySet.
			addProdVendorRel(scanData, dataBean);
			addExeProdVendorRel(scanData, dataBean);
			MultiValuedMap<Long, Long> keys = fetchKeySet(scanData, dataBean,2);
			Column hashColumn = Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID");
			Column relColumn = Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID");
			// Resource link rows are joined only for this resource, so link rows of other
			// resources never enter relDOObj and new links for this resource are matched against
			// the right rows.
			Criteria joinCriteria = new Criteria(new Column("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), new Column("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), QueryConstants.EQUAL);
			joinCriteria = joinCriteria.and(new Criteria(new Column("ACPResourceExecutableList", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
			selectQuery.addJoin(
			new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", joinCriteria, Join.LEFT_JOIN));
			// The second left join brings in child-process rows in which the hash relation is the
			// child, for the lookup in addOrUpdateMappingData.
			selectQuery.addJoin(new Join("ACPHashExeProductVendorRel","ACPChildProcessApplications"
				,new String[] {"HASH_EXE_PROD_VENDOR_ID"},
				new String[] {"CHILD_HASH_EXE_PROD_VENDOR_ID"}
				, Join.LEFT_JOIN));
			// Must be set before modifySelectQueryForLookup, which ANDs its pair filter onto the
			// existing criteria.
			selectQuery.setCriteria(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerid, QueryConstants.EQUAL));
			selectQuery.addSelectColumn(new Column("ACPResourceExecutableList", "*"));
			selectQuery.addSelectColumn(new Column("ACPHashExeProductVendorRel", "*"));
			selectQuery.addSelectColumn(new Column("ACPChildProcessApplications", "*"));
			modifySelectQueryForLookup(selectQuery, relColumn, hashColumn, keys);
		
			// The order here is fixed: index 0 is the exe-product-vendor column and index 1 the
			// file hash column, as addOrUpdateMappingData expects.
			Column[] lookupCols = new Column[] { relColumn, hashColumn };
			DataObject relDOObj = DataAccess.get(selectQuery);
			for (int ind = 0; ind < scanData.length(); ind++) {
				JSONObject exeObj = scanData.getJSONObject(ind);
				JSONObject parentObj = exeObj.has("PED") ? exeObj.getJSONObject("PED") : new JSONObject();
				Object parentExeHashRelId = null;
				// The parent is written first so that its HASH_EXE_PROD_VENDOR_ID can be handed to
				// the child below. With no parent, parentExeHashRelId stays null and no
				// child-process row is written.
				if(!parentObj.isEmpty()){
					AppCtrlExeDataBean appCtrlExeDataBean = new AppCtrlExeDataBean();
					appCtrlExeDataBean.setFileName(parentObj.getString("FN"));
					appCtrlExeDataBean.setVendorName(parentObj.getString("VN"));
					appCtrlExeDataBean.setTeamId(parentObj.getString("TI"));
					appCtrlExeDataBean.setProductName(parentObj.getString("PN"));
					appCtrlExeDataBean.setBundleId(parentObj.getString("BI"));
					// IV and IE are optional and default to 0; FUP defaults to null, which is then
					// written as the resource link's file path.
					appCtrlExeDataBean.setIsVerified(parentObj.has("IV") ? parentObj.getInt("IV") : 0);
					appCtrlExeDataBean.setElevationType(parentObj.has("IE")? parentObj.getInt("IE") : 0);
					appCtrlExeDataBean.setSha256(parentObj.getString("SH"));
					appCtrlExeDataBean.setFullPath(parentObj.has("FUP")? parentObj.getString("FUP") : null);
					appCtrlExeDataBean.setCompanyName(parentObj.getString("CN"));
					parentExeHashRelId = addOrUpdateMappingData(relDOObj, dataBean, appCtrlExeDataBean, lookupCols, scanDataDaysLimit,customerid);
				}
				// Child Exe object preparation
				AppCtrlExeDataBean exeProps = new AppCtrlExeDataBean();
				exeProps.setFileName(exeObj.getString("FN"));
				exeProps.setVendorName(exeObj.getString("VN"));
				exeProps.setTeamId(exeObj.getString("TI"));
				exeProps.setProductName(exeObj.getString("PN"));
				exeProps.setBundleId(exeObj.getString("BI"));
				exeProps.setIsVerified(exeObj.has("IV") ? exeObj.getInt("IV") : 0);
				exeProps.setElevationType(exeObj.has("IE")? exeObj.getInt("IE") : 0);
				exeProps.setSha256(exeObj.getString("SH"));
				exeProps.setFullPath(exeObj.has("FUP")? exeObj.getString("FUP") : null);
				exeProps.setCompanyName(exeObj.getString("CN"));
				// Links the child to the parent row just processed for this same entry.
				exeProps.setParentExeHashMapID(parentExeHashRelId);
				addOrUpdateMappingData(relDOObj, dataBean, exeProps, lookupCols,  scanDataDaysLimit,customerid);
			}

			// One persist for all relation rows added or updated in the loop.
			SyMUtil.getPersistence().update(relDOObj);
			MultiKeyMap relIdMap = new MultiKeyMap();
			Iterator<Row> relRows = relDOObj.getRows("ACPHashExeProductVendorRel");
			while(relRows.hasNext()){
				Row relRow = relRows.next();
				// Keyed by (exeProductVendorId, fileHashId); two rows differing only in
				// IS_VERIFIED share a key, so the last one read wins.
				relIdMap.put(relRow.get("EXE_PRODUCT_VENDOR_ID"), relRow.get("FILE_HASH_ID"), relRow.getLong("HASH_EXE_PROD_VENDOR_ID"));
			}
			dataBean.setHashExeRelMap(relIdMap);
			relIdMap = new MultiKeyMap();
			relRows = relDOObj.getRows("ACPResourceExecutableList");
			while(relRows.hasNext()){
				Row relRow = relRows.next();
				// Keyed by (hash relation id, resource id) to RESOURCE_EXE_MAP_ID; rows come only
				// from the join, which is limited to this resource.
				relIdMap.put(relRow.get("HASH_EXE_PROD_VENDOR_ID"), relRow.get("RESOURCE_ID"), relRow.getLong("RESOURCE_EXE_MAP_ID"));
			}
			dataBean.setResExeRelMap(relIdMap);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while processing mapping data", e);
		}
	}
	
	/**
	 * Finds or adds the hash relation row for one entry and the link of that row to the bean's
	 * resource. When a parent id is set, it also adds the parent-child row. It returns the hash
	 * relation id, which the caller passes on as a child's parent id.
	 */
	private static Object addOrUpdateMappingData(DataObject relDOObj, AppCtrlAgentDataBean dataBean,
			AppCtrlExeDataBean exeProps, Column[] lookupCols, long scanDataDaysLimit , long customerid) throws DataAccessException {
		// Resolves the entry's ids through the bean maps. The chain runs vendor and product to
		// product-vendor, then to exe-product-vendor, so the two relation steps must already have
		// run.
		long executableID = dataBean.fetchExeID(exeProps.fileName());
		long fileHashID = dataBean.fetchFileHashID(exeProps.sha256());
		long productID = dataBean.fetchProductID(exeProps.productName(), exeProps.bundleId());
		long vendorID = dataBean.fetchVendorID(exeProps.vendorName(), exeProps.teamId());
		long prodVendorId = dataBean.getProdVendorMapId(vendorID, productID);	
		long exeProdVendorId = dataBean.getExeProdVendorMapId(prodVendorId, executableID);
		Criteria criteria = new Criteria(lookupCols[0], exeProdVendorId, QueryConstants.EQUAL).and(new Criteria(lookupCols[1], fileHashID, QueryConstants.EQUAL));
		// IS_VERIFIED is part of the match, so the same executable and hash seen with another
		// verification value gets its own relation row.
		criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), (Integer)exeProps.isVerified(), QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "CUSTOMER_ID"), customerid, QueryConstants.EQUAL));
		Row hashExeProdRelRow = relDOObj.getRow("ACPHashExeProductVendorRel", criteria);
		if(hashExeProdRelRow==null){
			hashExeProdRelRow = new Row("ACPHashExeProductVendorRel");	
			hashExeProdRelRow.set("EXE_PRODUCT_VENDOR_ID", exeProdVendorId);
			hashExeProdRelRow.set("IS_VERIFIED", exeProps.isVerified());
			hashExeProdRelRow.set("FILE_HASH_ID", fileHashID);
			hashExeProdRelRow.set("IS_ELEVATED", exeProps.getElevationType());
			hashExeProdRelRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			hashExeProdRelRow.set("CUSTOMER_ID", customerid);
			relDOObj.addRow(hashExeProdRelRow);
		}
		else{
			// Elevation is only ever raised to 1 on an existing row; a later scan reporting 0
			// leaves a stored 1 in place.
			if(exeProps.getElevationType() == 1){
				hashExeProdRelRow.set("IS_ELEVATED", exeProps.getElevationType());
			}
			// With the cutoff, a row already refreshed within the window is not rewritten on every
			// scan.
			if (hashExeProdRelRow.getLong("LAST_UPDATED_TIME") <= scanDataDaysLimit) {
				hashExeProdRelRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			}
			relDOObj.updateRow(hashExeProdRelRow);
		}
		
		// The link is matched on this resource and on the id read from the hash relation row,
		// whether that row was fetched or just added.
		Criteria resExeRel = new Criteria(new Column("ACPResourceExecutableList", "RESOURCE_ID"),dataBean.resourceID, QueryConstants.EQUAL);
		resExeRel = resExeRel.and(new Criteria(new Column("ACPResourceExecutableList","HASH_EXE_PROD_VENDOR_ID"),hashExeProdRelRow.get("HASH_EXE_PROD_VENDOR_ID"),QueryConstants.EQUAL));
		Row resExeRelRow = relDOObj.getRow("ACPResourceExecutableList",resExeRel);
		if (resExeRelRow == null) {
			resExeRelRow = new Row("ACPResourceExecutableList");
			resExeRelRow.set("HASH_EXE_PROD_VENDOR_ID",
					hashExeProdRelRow.get("HASH_EXE_PROD_VENDOR_ID"));
			resExeRelRow.set("RESOURCE_ID", dataBean.resourceID);
			resExeRelRow.set("FILE_PATH", exeProps.fullPath());
			resExeRelRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			relDOObj.addRow(resExeRelRow);
		}else {
			if (resExeRelRow.getLong("LAST_UPDATED_TIME") <= scanDataDaysLimit) {
				resExeRelRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			}
			// The file path is always overwritten with the latest scan value, null included, while
			// the timestamp follows the cutoff rule.
			resExeRelRow.set("FILE_PATH", exeProps.fullPath());
			relDOObj.updateRow(resExeRelRow);
		}
		// Parent-child rows are only ever inserted; an existing pair is left unchanged, including
		// its LAST_UPDATED_TIME.
		if(exeProps.parentExeHashMapID() != null){
			Criteria childProcessCrit = new Criteria(new Column("ACPChildProcessApplications","CHILD_HASH_EXE_PROD_VENDOR_ID"),hashExeProdRelRow.get("HASH_EXE_PROD_VENDOR_ID"),QueryConstants.EQUAL);
			childProcessCrit = childProcessCrit.and(new Criteria(new Column("ACPChildProcessApplications","PARENT_HASH_EXE_PROD_VENDOR_ID"),exeProps.parentExeHashMapID(),QueryConstants.EQUAL));
			Row childProcessRow = relDOObj.getRow("ACPChildProcessApplications",childProcessCrit);
			if(childProcessRow == null){
				childProcessRow = new Row("ACPChildProcessApplications");
				childProcessRow.set("CHILD_HASH_EXE_PROD_VENDOR_ID", hashExeProdRelRow.get("HASH_EXE_PROD_VENDOR_ID"));
				childProcessRow.set("PARENT_HASH_EXE_PROD_VENDOR_ID", exeProps.parentExeHashMapID());
				childProcessRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				relDOObj.addRow(childProcessRow);
			}
		}
		return hashExeProdRelRow.get("HASH_EXE_PROD_VENDOR_ID");
	}
	
	/**
	 * Groups certificate properties by serial number (SN). Entries without SN are skipped, and a
	 * later entry with the same serial replaces an earlier one.
	 */
	public static JSONObject fetchCertDataFromScanData(JSONArray scanData){
		JSONObject certObjects = new JSONObject();
		for(int i = 0; i < scanData.length(); i++){
			JSONObject exeObject = scanData.getJSONObject(i);
			String serialNumber = exeObject.has("SN") ? (String)exeObject.get("SN") : null;
			// IV may arrive as a number or a string, so it goes through toString before parsing.
			int isVerified = exeObject.has("IV") ? Integer.parseInt(exeObject.get("IV").toString()) : 0;
			if (serialNumber != null) {
				JSONObject certProps = new JSONObject();
				String issuerName = (String) exeObject.get("ICN");
				String subjectCommonName = (String) exeObject.get("VN");
				certProps.put("serialNumber", serialNumber);
				if(issuerName != null){
					certProps.put("issuerCommonName", issuerName);
				}
				if(subjectCommonName != null){
					certProps.put("subjectCommonName", subjectCommonName);
				}
				// isVerified is added only when it is non-zero. setCertificateRow then writes
				// 0 when that key is absent.
				if (isVerified != 0) {
					certProps.put("isVerified", isVerified);
				}
				// Counter-signature fields are included only when CSN is present; their null
				// values are stored as empty strings.
				if (exeObject.has("CSN")) {
					String counterIssuerName = (String)exeObject.get("CICN");
					String counterSubjectCommonName = (String)exeObject.get("CSCN");
					String counterSerialNumber = (String)exeObject.get("CSN");
					certProps.put("counterIssuerCommonName", counterIssuerName != null ? counterIssuerName : "");
					certProps.put("counterSubjectName",
							counterSubjectCommonName != null ? counterSubjectCommonName : "");
					certProps.put("counterSerialNumber",
						counterSerialNumber != null ? counterSerialNumber : "");
				}
				certObjects.put(serialNumber, certProps);
			}
		}
		return certObjects;
	}
	
	/**
	 * Loads the repository rows for the given serials of one customer, or returns null on any
	 * exception.
	 */
	public static DataObject getCertificateDO(long customerID, Set<String> serialNos){
		try{
			Criteria criteria = new Criteria(Column.getColumn("CertificateRepo", "SERIAL_NUMBER"), serialNos.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("CertificateRepo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
			return DataAccess.get("CertificateRepo", criteria);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching certificate data from DB", e);
			return null;
		}
	}
	
	/**
	 * Copies only the properties present in certObject onto the row, so absent ones keep their
	 * stored values on an existing row. IS_VERIFIED is always written, as 0 when absent.
	 */
	private static void setCertificateRow(Row row, JSONObject certObject){
		row.set("IS_VERIFIED", certObject.optInt("isVerified", 0));
		if(certObject.has("issuerCommonName")){
			row.set("ISSUER_COMMON_NAME", certObject.get("issuerCommonName"));
		}
		if(certObject.has("subjectCommonName")){
			row.set("SUBJECT_COMMON_NAME", certObject.get("subjectCommonName"));
		}
		if(certObject.has("counterIssuerCommonName")){
			row.set("COUNTER_ISSUER_COMMON_NAME", certObject.get("counterIssuerCommonName"));
		}
		if(certObject.has("counterSerialNumber")){
			row.set("COUNTER_SERIAL_NUMBER", certObject.get("counterSerialNumber"));
		}
		if(certObject.has("counterSubjectName")){
			row.set("COUNTER_SUBJECT_COMMON_NAME", certObject.get("counterSubjectName"));
		}
	}
	
	/**
	 * Updates existing certificate rows for the scanned serials, inserts rows for the rest, and
	 * persists both in one update.
	 */
	public static void populateCertData(long customerID, JSONArray scanData){
		try{
			JSONObject certData = fetchCertDataFromScanData(scanData);
			Set<String> serialNos = certData.keySet();
			DataObject dataObject = getCertificateDO(customerID,serialNos);
			// Each matched serial is removed so that the loop below sees only serials that have no
			// repository row.
			if(!dataObject.isEmpty()){
				Iterator<Row> itr = dataObject.getRows("CertificateRepo");
				while(itr.hasNext()){
					Row row = itr.next();
					String serialNumber = row.get("SERIAL_NUMBER").toString();
					// Repository rows were fetched by the scanned serial numbers, so each row's
					// serial is expected to be a key of certData.
					JSONObject certObj = certData.getJSONObject(serialNumber);
					row.set("IS_VERIFIED", certObj.optInt("isVerified", 0));
					setCertificateRow(row, certObj);	
					dataObject.updateRow(row);
					certData.remove(serialNumber);
					serialNos.remove(serialNumber);
				}
			}
			// certificates not yet present in the repository
			for(String serialNumber : serialNos){
				Row row = new Row("CertificateRepo");
				JSONObject certObj = certData.getJSONObject(serialNumber);
				row.set("CUSTOMER_ID", customerID);
				row.set("SERIAL_NUMBER", serialNumber);
				setCertificateRow(row, certObj);
				dataObject.addRow(row);
			}
			SyMUtil.getPersistence().update(dataObject);
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception while adding certificate to the Certificate repository. Details: ", ex);
		}
	}
	
	/**
	 * Fills in missing or empty properties of one entry in place, so that later getString and
	 * getInt calls find every key they need. Text fields default to unknown-acp or an empty
	 * string, FHT and AT default to 1, and PT defaults to the given platform.
	 */
	private static JSONObject modifyExeObjectForProcessing(JSONObject exeObject,Integer platformType){

		if(!isValidExeObject(exeObject,"SH")){
			exeObject.put("SH", "unknown-acp");
		}
		if(!isValidExeObject(exeObject,"PV")){ // Product version could be empty in some scenarios.
			exeObject.put("PV","");
		}
		if(!isValidExeObject(exeObject,"FV")){
			exeObject.put("FV","");
		}
		if(!isValidExeObject(exeObject,"FN")){
			exeObject.put("FN", "unknown-acp");
		}
		if(!isValidExeObject(exeObject,"CN")){
			exeObject.put("CN", "unknown-acp");
		}
		if(!isValidExeObject(exeObject,"FD")){
			exeObject.put("FD","");
		}
		// A missing vendor name also resets the team id, since the two are only used as a pair.
		if(!isValidExeObject(exeObject,"VN")){
			exeObject.put("VN", "unknown-acp");
			exeObject.put("TI", "unknown-acp");
		}
		// A missing product name likewise resets the bundle id.
		if(!isValidExeObject(exeObject,"PN")){
			exeObject.put("PN", "unknown-acp");
			exeObject.put("BI", "unknown-acp");
		}
		// Runs after the VN check, so it only fires when TI was missing alongside a valid VN. For
		// platform 2 with VN "Acme" and no TI, both become unknown-acp; for platform 1, VN stays
		// "Acme".
		if(!isValidExeObject(exeObject,"TI")){
			if(platformType.intValue() == 2){ // for platform type 2 a missing team id also resets the vendor name
				exeObject.put("VN", "unknown-acp");
			}
			exeObject.put("TI", "unknown-acp");
		}
		// Same rule for products: with platform 2, a missing bundle id also turns a valid product
		// name into unknown-acp.
		if(!isValidExeObject(exeObject,"BI")){
			if(platformType.intValue() == 2){
				exeObject.put("PN", "unknown-acp");
			}
			exeObject.put("BI", "unknown-acp");
		}
		if(!isValidExeObject(exeObject,"FHT")){
			exeObject.put("FHT", 1);
		}
		if(!isValidExeObject(exeObject,"AT")){
			exeObject.put("AT", 1);
		}
		if(!isValidExeObject(exeObject,"PT")){
			exeObject.put("PT", platformType);
		}
		return exeObject;
	}
	
	/**
	 * Returns false for a missing key, a JSON null or an empty string. A whitespace-only string or
	 * the number 0 counts as valid.
	 */
	private static boolean isValidExeObject(JSONObject exeObj, String key){
		if(!exeObj.has(key) || exeObj.isNull(key) || exeObj.get(key).toString().equalsIgnoreCase("")){
			return false;
		}
		return true;
	}
	
	/* Scan entries need not carry every property of the file.
	 *  Instead of skipping entries with missing properties, the missing ones are set to unknown-acp,
	 *  or to default values for FHT and AT, so that entries with blank values are still processed.
	 */

	public static void preProcessScanData(JSONArray scanDataArr, Integer platformType){
		// Entries are changed in place and written back at the same index; a parent under PED is
		// normalised with the same platform before its entry.
		for (int ind = 0; ind < scanDataArr.length(); ind++) {
			JSONObject exeObject = scanDataArr.getJSONObject(ind);
			JSONObject parentObject = exeObject.has("PED") ? exeObject.getJSONObject("PED") : new JSONObject();
			if(parentObject.length() != 0){
				parentObject = modifyExeObjectForProcessing(parentObject, platformType);
				exeObject.put("PED", parentObject);
			}
			exeObject = modifyExeObjectForProcessing(exeObject, platformType);
			scanDataArr.put(ind, exeObject);
		}
	}
	
	/**
	 * Processes one entry and returns the ID of its hash relation row, or -1 when processing
	 * failed or produced no rows. The platform is always 1.
	 */
	public static long populateIndividualScanData(JSONObject exeObject, Long resourceID, Long customerID){
		
		// Wraps the single entry in a new array and runs the whole pipeline on it with platform 1;
		// the entry itself is normalised in place by that run.
		AppCtrlAgentDataBean dataBean =  populateScanData(new JSONArray().put(exeObject), resourceID, customerID, 1);
		if(dataBean == null || dataBean.getHashExeRelMap().isEmpty()){
			return -1;
		}else{
			// With a parent present the map holds two rows, so the entry's own row is looked up
			// by its ids, as the mapping step keys it.
			long prodVendorId = dataBean.getProdVendorMapId(dataBean.fetchVendorID(exeObject.getString("VN"), exeObject.getString("TI")), dataBean.fetchProductID(exeObject.getString("PN"), exeObject.getString("BI")));
			return dataBean.getHashExeRelId(dataBean.getExeProdVendorMapId(prodVendorId, dataBean.fetchExeID(exeObject.getString("FN"))), dataBean.fetchFileHashID(exeObject.getString("SH")));
		}
	}
	
	/**
	 * Runs the three steps in their required order and returns the filled bean, or null if one of
	 * them throws. The add-or-update methods catch their own exceptions and return null, so a
	 * returned bean can still hold null maps.
	 */
	public static AppCtrlAgentDataBean populateScanData(JSONArray resToRunArr, Long resourceID, Long customerID, Integer platformType){
		try {
			preProcessScanData(resToRunArr, platformType);
			AppCtrlAgentDataBean dataBean = populateIndividualRepoData(resToRunArr, customerID);
			populateMappingData(resToRunArr, dataBean, resourceID, customerID);
			return dataBean;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while processing scan data", e);
		}
		return null;
	}

	/**
	 * Gathers the names, hashes and file names of all entries and their parents, so that each base
	 * table is prefetched with one IN query. It then stores the four id maps in a new bean.
	 */
	private static AppCtrlAgentDataBean populateIndividualRepoData(JSONArray resToRunArr, Long customerID){
		Set<String> fileHashSet = new HashSet<>();
		Set<String> vendorNames = new HashSet<>();
		Set<String> productNames = new HashSet<>();
		Set<String> fileNames=new HashSet<>();
		for (int i = 0; i < resToRunArr.length(); i++) {
			JSONObject exeObject = (JSONObject) resToRunArr.get(i);
			String sha256 = exeObject.getString("SH");
			String vendorName = exeObject.getString("VN");
			String productName = exeObject.getString("PN");
			String fileName = exeObject.getString("FN");
			JSONObject parentExeObj=exeObject.has("PED") ? exeObject.getJSONObject("PED") : new JSONObject();
			if (parentExeObj.length() != 0) {
				String parentExe = parentExeObj.getString("FN");
				String parentHash = parentExeObj.getString("SH");
				String parentVendor = parentExeObj.getString("VN");
				String parentProduct = parentExeObj.getString("PN");
				fileNames.add(parentExe);
				productNames.add(parentProduct);
				vendorNames.add(parentVendor);
				fileHashSet.add(parentHash);
			}
			fileHashSet.add(sha256);
			vendorNames.add(vendorName);
			productNames.add(productName);
			fileNames.add(fileName);
		}
		AppCtrlAgentDataBean dataBean = new AppCtrlAgentDataBean();
		// The four tables are filled independently of each other; none of these calls reads a map
		// set by another.
		dataBean.setVendorMap(addOrUpdateVendorData(resToRunArr, vendorNames));
		dataBean.setProductMap(addOrUpdateProductDetails(resToRunArr, productNames));
		dataBean.setFileHashMap(addOrUpdateFileHashData(resToRunArr, fileHashSet, customerID));
		dataBean.setExeMap(addOrUpdateExecutableDetails(resToRunArr, fileNames));
		return dataBean;
	}	
	
	/**
	 * Loads existing store app rows of the customer whose package family name appears in the
	 * array, together with their link rows for this resource only. Returns null on any exception.
	 */
	private static DataObject fetchExistStoreAppData(JSONArray storeAppArr, long customerId, long resourceId){
		try{
			Set<String> packageNames = new HashSet<>();
			for(int index = 0; index < storeAppArr.length(); index++){
				JSONObject storeAppObj = storeAppArr.getJSONObject(index);
				String packageFamilyName = storeAppObj.has("PFAN") ? storeAppObj.getString("PFAN") : null;
				// Entries without a valid PFAN are not looked up and are also skipped when
				// writing.
				if(SyMUtil.isStringValid(packageFamilyName)){
					packageNames.add(packageFamilyName);
				}
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
			Criteria joinCriteria = new Criteria(new Column("StoreAppRepo", "STOREAPP_ID"), new Column("ResourceStoreAppList", "STOREAPP_ID"), QueryConstants.EQUAL);
			joinCriteria = joinCriteria.and(new Criteria(new Column("ResourceStoreAppList", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("StoreAppRepo", "ResourceStoreAppList", joinCriteria, Join.LEFT_JOIN));
			Criteria criteria = new Criteria(new Column("StoreAppRepo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("StoreAppRepo", "PACKAGE_FAMILY_NAME"), packageNames.toArray(), QueryConstants.IN));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(new Column("StoreAppRepo", "*"));
			selectQuery.addSelectColumn(new Column("ResourceStoreAppList", "*"));
			return DataAccess.get(selectQuery);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching prepopulated data for store apps", e);
		}
		return null;
	}

	/**
	 * Writes one store app entry and returns its STOREAPP_ID, taken from the first StoreAppRepo
	 * row of the resulting DataObject; it returns -1 on failure.
	 */
	public static long addUpdateIndividualStoreAppData(JSONObject storeAppObj, long resourceId, long customerId){
		try{
		 	DataObject dataObject = addOrUpdateStoreAppData(new JSONArray().put(storeAppObj), resourceId, customerId);
		 	if(dataObject == null){
				return -1;
			}
			return Long.parseLong(dataObject.getFirstRow("StoreAppRepo").get("STOREAPP_ID").toString());
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while adding individual store app data ", e);
		}
		return -1;
	}
	
	/**
	 * Adds or updates one store app row per valid package family name, plus that app's link row
	 * for the resource, and persists them all at once. It returns the DataObject, or null on
	 * failure.
	 */
	public static DataObject addOrUpdateStoreAppData(JSONArray storeAppArr, Long resourceId, Long customerId) throws JSONException{
		try{
			DataObject existDO = fetchExistStoreAppData(storeAppArr, customerId, resourceId);
			// When the prefetch failed, an empty DataObject is used instead, so every app and link
			// is treated as new.
			if(existDO == null){
				existDO = new WritableDataObject();
			}
			// One timestamp for the whole call, so every link row written here gets the same
			// LAST_UPDATED_ON.
			long updatedTime = System.currentTimeMillis();
			for(int ind = 0; ind < storeAppArr.length(); ind++){
				JSONObject storeAppObj = storeAppArr.getJSONObject(ind);
				String packageName = storeAppObj.optString("PFAN", null);
				if(SyMUtil.isStringValid(packageName)){
					// Matching on package name alone is enough because the prefetched rows are
					// already limited to this customer.
					Criteria criteria = new Criteria(new Column("StoreAppRepo", "PACKAGE_FAMILY_NAME"), packageName, QueryConstants.EQUAL);
					Row storeAppRow = existDO.getRow("StoreAppRepo", criteria);
					if(storeAppRow == null){
						storeAppRow = new Row("StoreAppRepo");
						storeAppRow.set("CUSTOMER_ID", customerId);
						storeAppRow.set("PACKAGE_FAMILY_NAME", packageName);
						populateStoreAppRow(storeAppRow, storeAppObj);
						existDO.addRow(storeAppRow);
					}else{
						populateStoreAppRow(storeAppRow, storeAppObj);
						existDO.updateRow(storeAppRow);
					}
					// The link lookup uses the STOREAPP_ID read from the store app row, whether
					// that row was fetched or just added.
					criteria = new Criteria(Column.getColumn("ResourceStoreAppList", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("ResourceStoreAppList", "STOREAPP_ID"), storeAppRow.get("STOREAPP_ID"), QueryConstants.EQUAL));
					Row resStoreAppRow = existDO.getRow("ResourceStoreAppList", criteria);
					if(resStoreAppRow == null){
						resStoreAppRow = new Row("ResourceStoreAppList");
						resStoreAppRow.set("RESOURCE_ID", resourceId);
						resStoreAppRow.set("STOREAPP_ID", storeAppRow.get("STOREAPP_ID"));
						resStoreAppRow.set("LAST_UPDATED_ON", updatedTime);
						existDO.addRow(resStoreAppRow);
					}else{
						resStoreAppRow.set("LAST_UPDATED_ON", updatedTime);
						existDO.updateRow(resStoreAppRow);
					}
				}
			}
			SyMUtil.getPersistence().update(existDO);
			return existDO;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while updating storeapp scan data for resource {0}: {1} ", new Object[] { resourceId, e });
		}
		return null;
	}
	
	/**
	 * Rewrites every descriptive column from the entry on each call. Missing names and publishers
	 * become unknown-acp, and the other optional fields become empty strings through optString.
	 */
	private static void populateStoreAppRow(Row storeAppRow, JSONObject storeAppObj){
		storeAppRow.set("DISPLAY_NAME", storeAppObj.optString("DN", "unknown-acp"));
		storeAppRow.set("NAME", storeAppObj.optString("NM", "unknown-acp"));
		storeAppRow.set("EXECUTABLE_NAME", storeAppObj.optString("EN", "unknown-acp"));
		storeAppRow.set("PACKAGE_FULL_NAME", storeAppObj.optString("PFUN"));
		storeAppRow.set("PUBLISHER_DISPLAY_NAME", storeAppObj.optString("PUBDN", "unknown-acp"));
		storeAppRow.set("PUBLISHER", storeAppObj.optString("PUB", "unknown-acp"));
		storeAppRow.set("PUBLISHER_ID", storeAppObj.optString("PUBID"));
		storeAppRow.set("SIGNATURE_KIND", storeAppObj.optString("SK"));
		storeAppRow.set("INSTALL_LOCATION", storeAppObj.optString("IL"));
	}
	
}

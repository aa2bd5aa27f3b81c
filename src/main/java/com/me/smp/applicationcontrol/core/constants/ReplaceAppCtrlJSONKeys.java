package com.me.smp.applicationcontrol.core.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the JSON keys used in Application Control Plus with shorter JSON keys.
 * This reduces the size of the JSON.
 */
public class ReplaceAppCtrlJSONKeys {
	
	private Map<String, String> ACP_JSON_KEY_MAP;

	/**
	 * Builds a read-only map from full key names to short codes. Entries cover both lower
	 * snake_case names and upper-case names, and lookup is case sensitive. Every short code must
	 * stay unique, otherwise two source keys collapse into one and one value is lost.
	 */
	public ReplaceAppCtrlJSONKeys() {
		Map<String, String> map = new HashMap<>();
		map.put("resource_id", "RI");
		map.put("executable_details", "ED");
		map.put("appctrleventreport", "AER");
		map.put("resourcetoinstalledapplication", "AIA");
		map.put("resourcetorunningprocess", "ARP");
		map.put("parent_exe_details", "PED");
		map.put("parent_exe_name", "PEN");
		map.put("file_name", "FN");
		map.put("full_path", "FUP");
		map.put("product_name", "PN");
		map.put("vendor_name", "VN");
		map.put("is_verified", "IV");
		map.put("is_elevated", "IE");
		map.put("is_storeapp", "IS");
		map.put("counter_serial_number", "CSN");
		map.put("counter_subject_common_name", "CSCN");
		map.put("counter_issuer_common_name", "CICN");
		map.put("issuer_common_name", "ICN");
		map.put("app_rule_id", "ARI");
		map.put("event_type_id", "ETI");
		map.put("event_time", "ET");
		map.put("sha256_hash", "SH");
		map.put("parent_hash", "PSH");
		map.put("product_version", "PV");
		map.put("file_version", "FV");
		map.put("company_name", "CN");
		map.put("file_description", "FD");
		map.put("file_owner", "FO");
		map.put("serial_number", "SN");
		map.put("resourcetostoreapps", "ASA");
		map.put("display_name", "DN");
		map.put("executable_name", "EN");
		map.put("install_location", "IL");
		map.put("name", "NM");
		map.put("package_family_name", "PFAN");
		map.put("package_full_name", "PFUN");
		map.put("publisher", "PUB");
		map.put("publisher_display_name", "PUBDN");
		map.put("publisher_id", "PUBID");
		map.put("signature_kind", "SK");
		map.put("version", "VER");
		map.put("resourcetorequestedapps", "ARA");
		map.put("request_reason", "RR");
		map.put("requested_time", "RTI");
		map.put("request_type", "RTY");
		map.put("AdminUsers","AU");
		map.put("ACCOUNT_NAME","AN");
		map.put("BUILD_IN_USER","BI");
		map.put("DOMAIN","DON");
		map.put("DOMAIN_USER","DU");
		map.put("FULL_NAME","FUN");
		
		// Wrapped so that callers of replaceJsonKeys cannot change the mapping after construction.
		ACP_JSON_KEY_MAP = Collections.unmodifiableMap(map);
	}

	/**
	 * Replaces JSON keys from ACP_JSON_KEY_MAP and returns the JSONObject with new JSON keys.
	 * @param jsonObjectOrJsonArray - Can be JSONObject or JSONArray which requires key conversion in the JSON object.
	 * @return Object - returns JSONObject or JSONArray with replaced keys from ACP_JSON_KEY_MAP.
	 * @throws JSONException
	 */
	public Object replaceJsonKeys(Object jsonObjectOrJsonArray) throws JSONException {
		// Produces new objects and arrays rather than editing the input, so the caller's JSON is
		// left unchanged.
		if (jsonObjectOrJsonArray instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) jsonObjectOrJsonArray;
			JSONObject newJsonObject = new JSONObject();
			Iterator<String> itr = jsonObject.keys();
			String key = null;
			while (itr.hasNext()) {
				key = itr.next();
				Object value = jsonObject.get(key);
				if (value instanceof JSONObject || value instanceof JSONArray) {
					// Recursion renames keys at every depth. Nesting deep enough can overflow the
					// stack.
					value = replaceJsonKeys(value);
				}
				//If key replacement is not defined in ACP_JSON_KEY_MAP then default key is selected.
				newJsonObject.put(ACP_JSON_KEY_MAP.getOrDefault(key, key), value);
			}
			return newJsonObject;
		}
		if (jsonObjectOrJsonArray instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) jsonObjectOrJsonArray;
			JSONArray newJsonArray = new JSONArray();
			for (int i = 0; i < jsonArray.length(); i++) {
				Object value = jsonArray.get(i);
				if (value instanceof JSONObject || value instanceof JSONArray) {
					value = replaceJsonKeys(value);
				}
				// Indexes are copied one to one, so the array's element order and length are kept.
				newJsonArray.put(i, value);
			}
			return newJsonArray;
		}
		// Anything that is neither an object nor an array is returned unchanged, including null
		// and plain strings.
		return jsonObjectOrJsonArray;
	}
	
}

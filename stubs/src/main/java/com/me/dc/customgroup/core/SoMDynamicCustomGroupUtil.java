/* Stand-in for the host's dynamic custom-group helper (the host server is not available).
 * This stand-in keeps no hidden (non-visible) group criteria, so every existing custom group's
 * members can be computed from what the user sees. */
package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SoMDynamicCustomGroupUtil {

    private SoMDynamicCustomGroupUtil() {
    }

    /**
     * For each given group id: true when the group exists in CustomGroup and its target can be
     * computed (no criteria hidden from the user), false for ids that are not custom groups.
     * Every given id is in the result.
     */
    public static Map<Long, Boolean> checkDynamicCGContainsNonVisibleCriteria(List<Long> cgIds) throws Exception {
        Map<Long, Boolean> result = new HashMap<>();
        if (cgIds == null || cgIds.isEmpty()) {
            return result;
        }
        Set<Long> existing = new HashSet<>();
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgIds.toArray(), QueryConstants.IN);
        DataObject groups = DataAccess.get("CustomGroup", criteria);
        Iterator rows = groups.getRows("CustomGroup");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            existing.add(Long.valueOf(row.get("RESOURCE_ID").toString()));
        }
        for (Long cgId : cgIds) {
            result.put(cgId, existing.contains(cgId));
        }
        return result;
    }
}

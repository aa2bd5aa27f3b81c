/* Stand-in for the host framework's custom group helpers: nested custom groups are members (CustomGroupMemberRel) that are themselves custom groups (CustomGroup) (the host server is not available). */
package com.me.devicemanagement.framework.server.customgroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupUtil {
    private static final Logger LOGGER = Logger.getLogger(CustomGroupUtil.class.getName());

    /** The given groups plus every custom group nested in them, at any depth. */
    public static Set<Long> getAllMappedCGIds(List<Long> cgIds) {
        Set<Long> all = new LinkedHashSet<>();
        if (cgIds == null) {
            return all;
        }
        List<Long> level = new ArrayList<>();
        for (Long id : cgIds) {
            if (id != null && all.add(id)) {
                level.add(id);
            }
        }
        try {
            while (!level.isEmpty()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                query.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[] {"MEMBER_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
                query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                query.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), level.toArray(), 8));
                DataObject dobj = DataAccess.get(query);
                List<Long> next = new ArrayList<>();
                Iterator rows = dobj.getRows("CustomGroupMemberRel");
                while (rows.hasNext()) {
                    Long member = (Long) ((Row) rows.next()).get("MEMBER_RESOURCE_ID");
                    if (member != null && all.add(member)) {
                        next.add(member);
                    }
                }
                level = next;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the groups nested in " + cgIds, e);
        }
        return all;
    }

    /** Membership in the group or any group nested in it; a NOT_EQUAL comparator (1) gives the opposite. */
    public static Criteria getCGMemberRelCriteriaWithSubCGs(Long cgId, int comparator) {
        Object[] groupIds = getAllMappedCGIds(Collections.singletonList(cgId)).toArray();
        int operator = comparator == 1 ? 9 : 8;
        return new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIds, operator);
    }
}

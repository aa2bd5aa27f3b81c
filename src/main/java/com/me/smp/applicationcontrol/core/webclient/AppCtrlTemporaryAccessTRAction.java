/*
 * Builds the temporary-access view query from two request filters: a numeric policy status and an
 * expiry bucket. Statuses 7 and 3 get extra handling based on a 30-second modification window. The
 * status and expiry criteria are ANDed when both apply; with neither, the query receives null
 * criteria. The query is then made distinct, passed through the security provider for the
 * supported platform and handed to the base action; any exception is logged and rethrown as
 * RuntimeException.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlTemporaryAccessTRAction extends DCViewRetrieverAction {

    private static Logger logger = Logger.getLogger("AppCtrlLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {

        final String viewName = viewCtx.getUniqueId();
        logger.log(Level.INFO, "Going to process AppCtrlTemporaryAccessTRAction for the viewName: " + viewName);
        try {
            final HttpServletRequest request = viewCtx.getRequest();
            // tempAccessFilter carries a numeric policy status. A non-numeric value, other than
            // "all", throws at parseInt, and the catch logs and rethrows it.
            final String flexibilityType = request.getParameter("tempAccessFilter");
            final String expiryFilter = request.getParameter("tempAccessExpiryFilter");
            final Long currentTime = System.currentTimeMillis();
            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Criteria criteria = null;
            Criteria flexCriteria = null, expiryCriteria = null;
            if (flexibilityType != null && !flexibilityType.equalsIgnoreCase("all")) {
                flexCriteria = new Criteria(Column.getColumn("Policy", "STATUS"), flexibilityType,
                    0);
                // Policies with status 3 are split by whether they were modified within the last 30 seconds
                if (Integer.parseInt(flexibilityType) == 7) {
                    Criteria notAppliedCriteria = new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(3),0);
                    // The bound is 30000 ms before now; for example, at 1,000,000 ms the
                    // MODIFIED_TIME bound is 970,000. Status 7 also matches status-3 policies
                    // compared one way with that bound, while status 3 alone is restricted by a
                    // different comparison with the same bound.
                    notAppliedCriteria = notAppliedCriteria.and(new Criteria(Column.getColumn("Policy", "MODIFIED_TIME"), Long.valueOf(SyMUtil.getCurrentTimeInMillis() - 30000L), 7));
                    flexCriteria = flexCriteria.or(notAppliedCriteria);
                } else if (Integer.parseInt(flexibilityType) == 3) {
                    flexCriteria = flexCriteria.and(new Criteria(Column.getColumn("Policy", "MODIFIED_TIME"), Long.valueOf(SyMUtil.getCurrentTimeInMillis() - 30000L), 5));
                }
                criteria = flexCriteria;
            }

            if (expiryFilter != null && !expiryFilter.equalsIgnoreCase("all")) {
                // Filter values are matched against the string forms of the constants. An
                // unrecognized value leaves expiryCriteria null, so no expiry filter is added.
                if (expiryFilter.equals(AppCtrlConstants.TA_EXPIRED.toString())) {
                    expiryCriteria = new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"),
                        currentTime, 7);
                } else if (expiryFilter.equals(AppCtrlConstants.TA_EXPIRING_TODAY.toString())) {
                    // Today is taken in the server's default time zone. LocalTime.MIN and MAX give
                    // 00:00 and 23:59:59.999999999, which toEpochMilli truncates to the day's last
                    // millisecond, and EXPIRY_TIME is compared against both bounds.
                    final LocalDate localDate = LocalDate.now();
                    LocalDateTime endTime = LocalTime.MAX.atDate(localDate);
                    ZonedDateTime zdt = endTime.atZone(ZoneId.systemDefault());
                    final Long endOfDay = zdt.toInstant().toEpochMilli();
                    LocalDateTime startTime = LocalTime.MIN.atDate(localDate);
                    zdt = startTime.atZone(ZoneId.systemDefault());
                    final Long startOfDay = zdt.toInstant().toEpochMilli();
                    expiryCriteria = new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"), startOfDay, 5);
                    expiryCriteria = expiryCriteria.and(new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"), endOfDay, 7));
                } else if (expiryFilter.equals(AppCtrlConstants.TA_ACTIVE.toString())) {
                    expiryCriteria = new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"),
                        currentTime, 5);
                }
                if (expiryCriteria != null) {
                    // When both filters apply, they are combined with AND; when only the expiry
                    // filter applies, it becomes the whole criteria.
                    criteria = (criteria == null) ? expiryCriteria : criteria.and(expiryCriteria);
                }
            
            }
            
            // criteria stays null when both filters are absent or "all"; the distinct flag and
            // security wrapping are applied in either case.
            selectQuery.setCriteria(criteria);
            selectQuery.setDistinct(true);
            selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
            super.setCriteria(selectQuery, viewCtx);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while performing AppCtrlTemporaryAccessTRAction: ", ex);
            throw new RuntimeException(ex);
        }
    }
}

/* Stand-in for the host's custom group usage interface (the host server is not available): a module
 * reports how it uses a custom group, before the group is changed or removed. */
package com.me.smp.common.service;

import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;

public interface SMPCGDeployments {

    CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupId);
}

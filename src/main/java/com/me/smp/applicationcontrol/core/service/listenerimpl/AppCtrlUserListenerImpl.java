package com.me.smp.applicationcontrol.core.service.listenerimpl;

import com.me.devicemanagement.framework.server.authentication.UserListener;

/**
 * User listener of Application Control. The module reacts to no user event yet; it is registered
 * so that the server knows the module as a user listener.
 */
public class AppCtrlUserListenerImpl implements UserListener {
}

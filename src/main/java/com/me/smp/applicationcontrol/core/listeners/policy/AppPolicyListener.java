package com.me.smp.applicationcontrol.core.listeners.policy;

/**
 * One callback per operation code dispatched by AppPolicyHandler.
 */
public interface AppPolicyListener {

    /**
     * Each implementation has to provide all three callbacks. An empty body ignores that
     * operation.
     */
    public void associateAppCtrlPolicy(AppPolicyEvent appPolicyEvent);

    public void modifyAppCtrlPolicy(AppPolicyEvent appPolicyEvent);

    public void deAssociateAppCtrlPolicy(AppPolicyEvent appPolicyEvent);
}

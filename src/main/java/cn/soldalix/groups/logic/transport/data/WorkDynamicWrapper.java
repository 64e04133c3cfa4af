/*
 * Wraps one WorkDynamic, set through withWorkDynamic, which returns this so the call can be
 * chained.
 */
package cn.soldalix.groups.logic.transport.data;

public class WorkDynamicWrapper {
    private WorkDynamic workDynamic;

    public WorkDynamicWrapper withWorkDynamic(WorkDynamic workDynamic) {
        this.workDynamic = workDynamic;
        return this;
    }
}

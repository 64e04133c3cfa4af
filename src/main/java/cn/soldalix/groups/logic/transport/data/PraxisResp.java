/*
 * Wraps a single PushContent, read through getPraxis, under the BaseResp fields.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 练一练
 */
public class PraxisResp extends BaseResp  {

    private PushContent praxis;

    public PushContent getPraxis() {
        return praxis;
    }
}

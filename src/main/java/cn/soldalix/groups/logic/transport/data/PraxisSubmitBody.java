/*
 * Request body wrapping one PushContent under praxis, set through its only method.
 */
package cn.soldalix.groups.logic.transport.data;

public class PraxisSubmitBody {

    private PushContent praxis;

    public void setPraxis(PushContent praxis) {
        this.praxis = praxis;
    }
}

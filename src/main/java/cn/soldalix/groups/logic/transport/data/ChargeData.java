/*
 * Response wrapper that carries a charge as an untyped Gson JsonObject.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonObject;

public class ChargeData extends BaseResp {

    private JsonObject charge;

    public JsonObject getCharge() {
        return charge;
    }
}

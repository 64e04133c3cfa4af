/*
 * Combines a base JSON object with a report row's parameters into the query parameters for a
 * request. Keys from the row overwrite equal keys from the base, and the "excels" key is dropped.
 * The result is passed through QueryParams with Gson, so only what that class maps survives, and a
 * parentId or userId of zero is then removed.
 */
package cn.soldalix.architecture.reports;

import cn.soldalix.groups.logic.transport.data.QueryParams;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.utils.GsonUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

public class ReportParamsMerger {

    public  static JsonObject mergeParams(ReportResp.TableData.TableRow2 reportTableRow, JsonObject fromElement) {
        JsonObject param=new JsonObject();
        if(null!=fromElement){
            Set<Map.Entry<String, JsonElement>> entries = fromElement.entrySet();
            if(null!=entries){
                for (Map.Entry<String, JsonElement> entry : entries) {
                    param.add(entry.getKey(),entry.getValue());
                }
            }
        }

        if(null!=reportTableRow&&null!=reportTableRow.getParams()){
            Set<Map.Entry<String, JsonElement>> entries = reportTableRow.getParams().entrySet();
            if(null!=entries){
                for (Map.Entry<String, JsonElement> entry : entries) {
                    // add replaces an existing key, so row values win: base {"userId":5} merged
                    // with row {"userId":0} gives userId 0, which the checks below then remove.
                    param.add(entry.getKey(),entry.getValue());
                }
            }
        }
        if(param.has("excels")){
            param.remove("excels");
        }
        // Gson ignores keys with no matching field in QueryParams and writes values back out in
        // that class's types.
        QueryParams queryParams = GsonUtil.getGson().fromJson(param.toString(), QueryParams.class);
        String queryParamsJSon=GsonUtil.getGson().toJson(queryParams);
        JsonParser parser=new JsonParser();
        JsonElement element=parser.parse(queryParamsJSon);
        if(element.isJsonObject()){
            JsonObject jo=element.getAsJsonObject();
            if(jo.has("parentId")){
                if(jo.get("parentId").getAsLong()==0L){
                    jo.remove("parentId");
                }
            }
            if(jo.has("userId")){
                if(jo.get("userId").getAsLong()==0L){
                    jo.remove("userId");
                }
            }
            return jo;
        }
        return new JsonObject();
    }
}

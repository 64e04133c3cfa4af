package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.PrintListData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 *
 * 打印机接口
 *
 */
public interface PrintServer {

    /**
     * 获取可用打印机列表
     *  @param schoolId
     *
     */
    @GET("/terminal/cloudprint/list/ablePrinter/{schoolId}")
     Call<PrintListData> getAblePrinterList(@Path("schoolId") String schoolId);

}

/*
 * Declares the Retrofit endpoints for reading: book lists, book details by ISBN, reading-task
 * details, ranks and questions, user reading history and donations. Task detail and rank calls
 * return CompletionData, most book calls return BookData, and the task updates return MessageResp.
 * updateReadTaskMessage is overloaded, and the argument's static type picks the endpoint. A
 * Message goes to the /rest process path, and a MessageWrapper goes to the /business path of the
 * same name.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.data.CompletionData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.PraxisResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface BookServer {

    //获取读书列表
    @GET("/business/readingtask/query/book.json")
    Call<BookData> getBookList(@QueryMap Map<String, String> maps);


    //获取阅读任务列表
    @GET("/business/readingtask/query/detail/{msgId}.json")
    Call<CompletionData> getReadTaskList(@Path("msgId") String msgId);

    //获取阅读任务排名
    @GET("/business/readingtask/query/rank/{msgId}.json")
    Call<CompletionData> getReadRankList(@Path("msgId") String msgId);

    //获取阅读任务的所有背景
    @GET("/business/book/query/vscreens/{schoolId}")
    Call<BookData> getVscreenPostionList(@Path("schoolId") String schoolId);


    //获取用户排名
    @GET("/business/book/query/userRank/{userId}")
    Call<BookData> getUserRankList(@Path("userId") String userId);


    //阅读应用之阅读任务列表
    @POST("/rest/readingtask/update/process.json")
    Call<MessageResp> updateReadTaskMessage(@Body Message message);


    //阅读应用之阅读任务的文章回执
    @POST("/business/readingtask/update/process.json")
    Call<MessageResp> updateReadTaskMessage(@Body MessageWrapper message);


    //获取用户阅读的图书列表
    @GET("/business/book/query/user/{userId}")
    Call<BookData> getUserReadBookList(@Path("userId") String userId, @QueryMap Map<String, String> paramsMap);


    //捐赠图书
    @POST("/business/book/donate")
    Call<BookData> donateBook(@Body BookData bookData);


    //获取未回答的问题ID
    @GET("/business/readingtask/query/question/random.json")
    Call<PraxisResp> getReadPraxisList(@Query("readingTaskId") String taskId);


    //获取图书详情
    @GET("/business/book/query/isbn/{isbn}")
    Call<BookData> getBookDetail(@Path("isbn") String isbn);


    //获取可捐赠图书列表
    @GET("/business/book/query/donate/{userId}")
    Call<BookData> getDonateList(@Path("userId") String userId);


}

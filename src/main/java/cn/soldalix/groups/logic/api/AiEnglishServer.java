/*
 * Declares the Retrofit endpoints under /business/aienglish for articles, their questions and
 * answers, likes and notes on articles, and vocabulary study. Article, question and note calls all
 * use ArticleResp, which serves as both the request body and the response. Word calls return
 * WordListResp, and studyWord posts a WordEntry. Each method only builds a Call, and nothing
 * reaches the network until the caller executes or enqueues it.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.ArticleResp;
import cn.soldalix.groups.logic.transport.data.WordEntry;
import cn.soldalix.groups.logic.transport.data.WordListResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AiEnglishServer {

    /**
     * 查询最新文章
     */
    @GET("/business/aienglish/article/new")
    Call<ArticleResp> getNewArticle(@Query("studentId")String studentId);

    /**
     * 查询文章详情
     */
    @GET("/business/aienglish/article/detail")
    Call<ArticleResp> getArticleDetail(@Query("msgId")String msgId);

    /**
     * 查询问题列表
     */
    @GET("/business/aienglish/question/{msgId}")
    Call<ArticleResp> getArticleQuestion(@Path("msgId") String msgId);

    /**
     *
     * {
     *   "msgId": "string+time（前面加string）",
     *   "question": "string（问题id）",
     *   "studentId": "string（作答人id）",
     *   "studentName": "学生姓名 "
     * }
     * 提交作答
     */
    @POST("/business/aienglish/question/answer")
    Call<ArticleResp> sumbitQuestion(@Body ArticleResp articleResp);

    /**
     * 点赞
     */
    @POST("/business/aienglish/note/like")
    Call<ArticleResp> likeNode(@Body ArticleResp articleResp);

    /**
     * 文章评论列表:
     */
    @GET("/business/aienglish/note/list")
    Call<ArticleResp> getNoteList(@Query("articleId")Long articleId, @Query("currentPage")int currentPage, @Query("studentId")String studentId);

    /**
     * 添加评论/回复评论
     */
    @POST("/business/aienglish/note/add")
    Call<ArticleResp> sumbitNode(@Body ArticleResp articleResp);

    /**
     * 获取单词数量
     */
    @GET("/business/aienglish/userWord/summary")
    Call<WordListResp> getUserStudyInfo(@Query("studentId")String studentId);

    /**
     * 获取单词列表
     */
    @GET("/business/aienglish/word/new")
    Call<WordListResp> getNewWord(@Query("studentId")String studentId, @Query("count")Integer count, @Query("words")String words);

    /**
     * 学习单词
     */
    @POST("/business/aienglish/userWord")
    Call<WordListResp> studyWord(@Body WordEntry wordEntry);

    /**
     * 查询单词详情
     */
    @GET("/business/aienglish/word/detail")
    Call<WordListResp> queryWordDetail(@Query("wordId")String wordId, @Query("word")String word,@Query("studentId")String studentId);

    /**
     * 查询生词本
     */
    @GET("/business/aienglish/userWord/list")
    Call<WordListResp> getUserWord(@Query("studentId")String studentId, @Query("isMastered")String isMastered);

}

/*
 * Wraps the AI English reading endpoints of AiEnglishServer as asynchronous requests. Each public
 * method builds a Request tagged with its own fixed id, gets the call object from the server
 * proxy, and hands both to the shared engine together with this manager and the caller's listener.
 * The only state is the server proxy created once in the constructor. onResponse adds nothing
 * beyond BaseLogic's handling, so results reach callers only through the listener they pass in.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.AiEnglishServer;
import cn.soldalix.groups.logic.transport.data.ArticleResp;
import cn.soldalix.groups.logic.transport.data.WordEntry;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

/**
 * AI English Manager
 * 
 */
public class AiEnglishManager extends BaseLogic implements Response.ResponseListener {

	/**
	 * Proxy created by createServer in the constructor; every request method below gets its call
	 * object from it.
	 */
	private final AiEnglishServer server;


	public AiEnglishManager(Context context) {
		super(context);
		server = createServer(AiEnglishServer.class);
	}
	//知识点点赞
	public void likeNode( ArticleResp resp,Response.ResponseListener l) {
		Request r = new Request();
		r.setRequestId(15618);
		// Passes this manager and the caller's listener l to the engine; the request id set above
		// is what response handlers read back through getRequestInfo to tell requests apart.
		engine.enqueue(server.likeNode(resp),getContext(), r,this, l);
	}

	//学习单词
	public void studyWord(WordEntry entry, Response.ResponseListener l) {
		Request r = new Request();
		r.setRequestId(15621);
		engine.enqueue(server.studyWord(entry),getContext(), r, this,l);

	}
	//知识点列表
	public  void getNoteList(Long accountId, String userId, int id, Response.ResponseListener l) {
		Request r = new Request();
		r.setRequestId(15617);
		engine.enqueue(server.getNoteList(accountId,id,userId),getContext(), r, this,l);

	}

	//生词
	public void getNewWord(String userId, int id, String studyId, Response.ResponseListener l) {
		Request r = new Request();
		r.setRequestId(15622);
		engine.enqueue(server.getNewWord(userId,id,studyId),getContext(), r, this,l);

	}
	//文章详情
public  void getArticleDetail(String mgAccountId,Response.ResponseListener l) {
	Request r = new Request();
	r.setRequestId(15625);
	engine.enqueue(server.getArticleDetail(mgAccountId),getContext(), r, this,l);

}
	//查词
   public void getUserWord(String mgAccountId,String articleId,int studyId, Response.ResponseListener l) {
	   Request r = new Request();
	   r.setRequestId(15623);
	   engine.enqueue(server.getUserWord(mgAccountId,articleId),getContext(), r, this,l);

   }
   //查词
public  void queryWordDetail(String mlAccountId, String word,String Id, Response.ResponseListener l) {
	Request r = new Request();
	r.setRequestId(15620);
	engine.enqueue(server.queryWordDetail(mlAccountId,word,Id),getContext(), r, this,l);

}



	//提问
	public void submitQuestion(ArticleResp resp,Response.ResponseListener l){
		Request r = new Request();
		r.setRequestId(15626);
		engine.enqueue(server.sumbitQuestion(resp),getContext(),r,this,l);
	}
	//精读数据
	public void getNewArticle(String accountId, Response.ResponseListener l) {
		Request r = new Request();
		r.setRequestId(15627);
		engine.enqueue(server.getNewArticle(accountId),getContext(), r, this,l);
	}
	//知识点

	public  void submitNode(ArticleResp resp,Response.ResponseListener l) {
		Request r = new Request();
		r.setRequestId(15619);
		engine.enqueue(server.sumbitNode(resp),getContext(), r, this,l);


	}
	//学习进度
	public void getUserStudyInfo(String mgAccountId,Response.ResponseListener l) {
		Request r = new Request();
		r.setRequestId(15624);
		engine.enqueue(server.getUserStudyInfo(mgAccountId),getContext(), r, this,l);

	}










	@Override
	public void onResponse(Response response) {
		// Delegates to BaseLogic; no request id sent by this class gets handling of its own here.
		super.onResponse(response);

	}
}

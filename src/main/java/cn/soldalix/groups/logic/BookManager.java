/*
 * Builds book and reading-task requests from BookServer calls and enqueues them on the shared
 * engine, with this object as internal listener next to the caller's listener. Each request
 * carries a numeric id and, where needed, data the server call itself never receives. onResponse
 * reads both back. For read-task and reading-rank lists fetched with the cache flag set, it saves
 * successful results under a key from bookFileName. Other ids get no local handling.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.BookServer;
import cn.soldalix.groups.logic.transport.data.CompletionData;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.Map;

public class BookManager extends BaseManager implements Response.ResponseListener {

    private BookServer mBookServer;

    public BookManager(Context context) {
        super(context);
        mBookServer = createServer(BookServer.class);
    }

    /**
     * The keyword travels only as request data; the server gets just the non-empty filters. For
     * example, type "2", gradeId "", id null and categoryId "-1" yield a map holding only type=2,
     * because a categoryId of "-1" is skipped like an empty one.
     */
    public void loadBookList(String keyword, String id,
                             String gradeId, String categoryId, String type, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(7936);
        request.setData(keyword);
        Map<String, String> params = new HashMap<String, String>();
        if(!StringUtils.isEmpty(type)){
            params.put("type", type);
        }
        if(!StringUtils.isEmpty(gradeId)){
            params.put("gradeId", gradeId);
        }
        if(!StringUtils.isEmpty(id)){
            params.put("id", id);
        }
        if (!StringUtils.isEmpty(categoryId) && !"-1".equals(categoryId)) {
            params.put("categoryId", categoryId);
        }
        engine.enqueue(mBookServer.getBookList(params), getContext(), request, this, listener);
    }

	/**
	 * 获取读书任务列表
	 */
	public void loadReadTaskList(String keyword, String gid, String label, boolean loadCache, Response.ResponseListener listener) {
		// Only gid reaches the server. Keyword, label and loadCache travel in a BookQuery so
		// onResponse can decide whether to cache and under which key.
		Request request = new Request();
		request.setRequestId(7938);
		BookQuery data = new BookQuery();
		data.setKeyword(keyword);
		data.setId(gid);
		data.setType(label);
		data.setFlag(loadCache);
		request.setData(data);
		engine.enqueue(mBookServer.getReadTaskList(gid), getContext(), request, this, listener);
	}

	/**
	 * Holds the cache decision and key parts between a list request and its response. Each getter
	 * returns exactly what its same-named setter stored, and onResponse relies on those pairs.
	 */
	public static class BookQuery {
		boolean flag;
		String type;
		String id;
		String keyword;

		public String getId() {
			return type;
		}

		public void setId(String type) {
			this.type = type;
		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		public String getType() {
			return this.keyword;
		}

		public void setType(String type) {
			this.keyword = type;
		}

		public String getKeyword() {
			return this.id;
		}

		public void setKeyword(String keyword) {
			this.id = keyword;
		}

		public boolean isFlag() {
			return flag;
		}
	}

	/**
	 * 获取阅读排行列表
	 */
	public void loadReadRankList(String keyword, String gid,String type, boolean loadCache, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(7939);
		BookQuery data = new BookQuery();
		data.setId(gid);
		data.setKeyword(keyword);
		data.setFlag(loadCache);
		data.setType(type);
		request.setData(data);
		engine.enqueue(mBookServer.getReadRankList(gid), getContext(), request, this, listener);
	}

	public void loadVscreenPositionList(String msgId, Response.ResponseListener listener) {
		// No request data is set and onResponse has no branch for 7948, so the result goes only to
		// the caller's listener.
		Request request = new Request();
		request.setRequestId(7948);
		engine.enqueue(mBookServer.getVscreenPostionList(msgId), getContext(), request, this, listener);
	}

	public void loadReadPraxisList(String msgId, String userId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(7942);
		// msgId is kept as request data while only userId is sent to the server.
		request.setData(msgId);
		engine.enqueue(mBookServer.getReadPraxisList(userId), getContext(), request, this, listener);
	}

	/**
	 * 书籍详情
	 * @param bookId 书籍Id
	 */
	public void loadBookDetail(String bookId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(7944);
		engine.enqueue(mBookServer.getBookDetail(bookId), getContext(), request, this, listener);
	}

    /**
     * 更新读书任务消息
     *
     * @param msgWrapper    读书任务信息
     * @param listener      事件监听器
     */
	public void updateReadTask(MessageWrapper msgWrapper, String userId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setData(userId);
		request.setRequestId(7937);
		engine.enqueue(mBookServer.updateReadTaskMessage(msgWrapper), getContext(), request, this, listener);
	}

	/**
	 * Appends each non-empty part with its prefix and no separator. Keyword "k1", gid "g2" and an
	 * empty label give "book_file_u_k1m_g2"; all empty gives "book_file_". Readers of the cache
	 * must pass the same three values.
	 */
	public static final String bookFileName(String keyword, String gid, String label) {
		StringBuilder sb = new StringBuilder();
        sb.append("book_file_");
        if (!StringUtils.isEmpty(keyword)) {
            sb.append("u_");
            sb.append(keyword);
        }

		if (!StringUtils.isEmpty(gid)) {
			sb.append("m_");
			sb.append(gid);
		}

		if (!StringUtils.isEmpty(label)) {
			sb.append("t_");
			sb.append(label);
		}
        return sb.toString();
    }

	@Override
	public void onResponse(Response response) {
		Request request = response.getRequestInfo();
		// Request data is cast to BookQuery for 7938 and 7939, so those ids must only come from
		// loadReadTaskList and loadReadRankList.
		switch (request.getRequestId()) {
			case 7938:{
				BookQuery bookQuery = (BookQuery) request.getData();
				// A false flag means the caller asked not to cache, so onResponse returns without
				// saving.
				if (!bookQuery.isFlag()) return;
				CompletionData data = (CompletionData) response.getData();
				// Only a non-null response with code 1 is saved, so a failed reply leaves any
				// earlier cached list in place.
				if (data == null || data.getCode() != 1) {
					return;
				}
				String type = bookQuery.getType();
				String keyword = bookQuery.getKeyword();
				// The key uses the request's keyword, gid and label, and the keyword is also the
				// second argument to saveContentToCache.
				String key = bookFileName(keyword, bookQuery.getId(), type);
				Utility.saveContentToCache(getContext(), keyword, key, data);
			}
			break;
			case 7939:{
				BookQuery bookQuery = (BookQuery) request.getData();
				if (!bookQuery.isFlag()) return;
				CompletionData data = (CompletionData) response.getData();
				if (data == null || data.getCode() != 1) {
					return;
				}
				String type = bookQuery.getType();
				String userId = bookQuery.getKeyword();
				String key = bookFileName(userId, bookQuery.getId(), type);
				Utility.saveContentToCache(getContext(), userId, key, data);
			}
			break;
		}
	}
}

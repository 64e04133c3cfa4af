/*
 * Sends pen-related book, page, message and template-word HTTP calls. The constructor builds a
 * VPenServer through the base class. Each method wraps one server call and hands it to the
 * inherited enqueue2 with a fixed request code and the caller's listener.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.VPenServer;
import cn.soldalix.groups.logic.transport.data.PageListResp;
import cn.soldalix.groups.logic.transport.data.VPenBookData;
import cn.soldalix.groups.logic.transport.http.base.Response;

public class VPenManager extends BaseManager {
    private VPenServer vPenServer;
    public VPenManager(Context context) {
        super(context);
        vPenServer = createServer(VPenServer.class);
    }

    public void updatePages(PageListResp resp, Response.ResponseListener listener) {
        // The third enqueue2 argument differs per call: null here, wordId for messages, a
        // userId-and-bookId array for books, bookId for template words, and the caller's queries
        // array for modifyBook.
        enqueue2(vPenServer.updatePages(resp), 17925, null, listener);
    }

    public void fetchMessage(String wordId, Response.ResponseListener listener) {
        enqueue2(vPenServer.getMessage(wordId), 17924, wordId, listener);
    }

    public void fetchVPenBooks(String userId, String bookId, Response.ResponseListener listener) {
        enqueue2(vPenServer.getVPenBooks(bookId), 17921, new String[]{userId, bookId}, listener);
    }

    public void fetchTemplateWord(String userId, String bookId, String pageSymId, Response.ResponseListener listener) {
        enqueue2(vPenServer.getTemplateWord(userId, bookId, pageSymId), 17926, bookId, listener);
    }

    public void modifyBook(String[] queries, VPenBookData data, Response.ResponseListener listener){
        enqueue2(vPenServer.modifyBook(data), 17922, queries, listener);
    }

}

/*
 * Wraps the sport-measure server calls for delete, detail, init, card list and status change, and
 * sends each through enqueue2 with its own request id (20481–20484, 20737). A listener shared by
 * several calls can use these ids to tell the results apart. Nothing is done here when a response
 * arrives.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.SportMeasureServer;
import cn.soldalix.groups.logic.transport.data.SportMeasureData;
import cn.soldalix.groups.logic.transport.http.base.Response;

/**
 * 体测管理
 */

public class SportMeasureManager extends BaseLogic {

    private SportMeasureServer sportMeasureServer;

    public SportMeasureManager(Context context) {
        super(context);
        // Built once in the constructor, so each method only creates its call and queues it.
        sportMeasureServer = createServer(SportMeasureServer.class);
    }

    public void deleteSportMeasure(SportMeasureData sportMeasureData, Response.ResponseListener l) {
        enqueue2(sportMeasureServer.deleteSportMeasure(sportMeasureData), 20484, null, l);
    }

    public void getSportMeasureDetail(Long id, Response.ResponseListener l) {
        enqueue2(sportMeasureServer.getDetail(id), 20482, null, l);

    }

    public void initSportMeasure(Long id, String uid, Response.ResponseListener l) {
        enqueue2(sportMeasureServer.init(id, uid), 20481, null, l);

    }

    public void getCardList(String sort, Response.ResponseListener l) {
        enqueue2(sportMeasureServer.getCardList(sort), 20737, null, l);

    }

    public void modifySportMeasureStatus(SportMeasureData sportMeasureData, Response.ResponseListener l) {
        enqueue2(sportMeasureServer.modifyStatus(sportMeasureData), 20483, null, l);
    }
}

/*
 * Response with one growth archive and a history list of untyped entries. GrowArchive has private
 * fields and no accessors, so its title, year, term, time range and the Integer isEdit and isOpen
 * flags are reachable only by reflection.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 成长档案 <code>GrowArchivesResp</code>
 */
public class GrowArchivesResp extends BaseResp {

    private GrowArchive growArchives;
    private List<Object> historys;

    public static class GrowArchive {
        private Long id;
        private List<Object> baseInfo;
        private String title;
        private String year; //年份
        private String season;//学期
        private String startTime;
        private String endTime;
        private Integer isEdit;
        private Integer isOpen;
    }
}

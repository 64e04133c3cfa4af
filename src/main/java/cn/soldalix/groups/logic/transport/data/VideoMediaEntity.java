package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VideoMediaEntity implements Serializable {
    private String courseTitle;
    private List<FileMsgInfo> fileMsgInfos;
    private List<Media> medias;
    private Integer playCount;
    private List<PraiseInfo> praises;
    private List<Reply> replies;

    public String getCourseTitle() {
        return courseTitle;
    }

    public List<FileMsgInfo> getFileMsgInfos() {
        return fileMsgInfos;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public Integer getPlayCount() {
        return playCount;
    }

    public List<PraiseInfo> getPraises() {
        return praises;
    }

    public List<Reply> getReplies() {
        return replies;
    }

}

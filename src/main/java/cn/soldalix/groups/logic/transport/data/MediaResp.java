/*
 * Holds a list of media files and a code; only the list has a getter.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class MediaResp {

    private List<MediaFile> medias;

    private String code;

    public MediaResp() {
    }

    public List<MediaFile> getMedias() {
        return medias;
    }
}

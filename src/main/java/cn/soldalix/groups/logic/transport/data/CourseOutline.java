/*
 * Named course outline entry holding a list of media files, exposed read-only through two getters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class CourseOutline {
    private List<MediaFile2> medias;
    private String name;

    public List<MediaFile2> getMedias() {
        return medias;
    }

    public String getName() {
        return name;
    }
}

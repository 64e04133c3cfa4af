/*
 * Response body wrapping a list of course outlines, exposed only through a read-only getter.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class CourseOutlineResp extends BaseResp {
    private List<CourseOutline> courseOutlines;

    public List<CourseOutline> getCourseOutlines() {
        return courseOutlines;
    }
}

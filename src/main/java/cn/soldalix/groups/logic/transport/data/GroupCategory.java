/*
 * Maps a group category record; only name has an accessor, so the other fields are filled by
 * deserialization but not read through this class.
 */
package cn.soldalix.groups.logic.transport.data;

public class GroupCategory {

    private String name;

    private Long userId;

    private String pinyin;

    private String groupId;

    private Long id;

    private Long sort;

    private String type;

    private String remark;

    private String createTime;

    private String modifyTime;

    private String status;

    private int parentId;

    private Long msgCount;

    public String getName() {
        return name;
    }
}

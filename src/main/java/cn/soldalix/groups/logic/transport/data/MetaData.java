/*
 * Holds one metadata record: a keyed object string with a type, an extension, an owner and
 * timestamps, plus optional nested lists of further records. The id, userId, extension, key,
 * metaType, obj and metaDatas setters return the object itself, so a record can be built in one
 * chained expression; the setters declared after the factories return nothing. fromContentItem
 * copies a ContentQueries.MessageExt into a new record and parses its string ids as longs.
 * fromJsonString reads a record from JSON and gives null on any failure without logging.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

public class MetaData extends BaseData {

    private Long id;
    private String key;
    private String obj;
    private String extension;
    private String metaType;
    private String createTime;
    private String modifyTime;
    private Long userId;
    /**
     * metaDatas and data are two separate public lists of child records, and setMetaDatas fills
     * only metaDatas.
     */
    public ArrayList<MetaData> metaDatas;

    public MetaData setMetaDatas(ArrayList<MetaData> metaDatas) {
        this.metaDatas = metaDatas;
        return this;
    }

    public MetaData setId(Long id) {
        this.id = id;
        return this;
    }

    public List<MetaData> data;

    public MetaData setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public MetaData setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    public MetaData setKey(String key) {
        this.key = key;
        return this;
    }

    public MetaData setMetaType(String metaType) {
        this.metaType = metaType;
        return this;
    }

    /**
     * createTime and modifyTime have getters only, so they are filled through JSON.
     */
    public String getCreateTime() {
        return createTime;
    }

    public MetaData setObj(String obj) {
        this.obj = obj;
        return this;
    }

    public String getExtension() {
        return extension;
    }

    public String getKey() {
        return key;
    }

    public String getMetaType() {
        return metaType;
    }

    public Long getId() {
        return id;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public String getObj() {
        return obj;
    }

    public Long getUserId() {
        return userId;
    }

    public String toJsonString() {
        return GsonUtil.getGson().toJson(this);
    }

    /**
     * Leaves id and userId null when their source strings fail the StringUtils.isNotEmpty check. A
     * non-empty value that is not a whole number, such as "12a", makes Long.valueOf throw
     * NumberFormatException out of this method.
     */
    public static MetaData fromContentItem(ContentQueries.MessageExt messageDetail) {
        MetaData metaData = new MetaData();
        metaData.setObj(messageDetail.getObj());
        metaData.setExtension(messageDetail.ex);
        metaData.setKey(messageDetail.key);
        if (StringUtils.isNotEmpty(messageDetail.mId)) {
            metaData.setId(Long.valueOf(messageDetail.mId));
        }
        metaData.setMetaType(messageDetail.mT);
        // setStatus returns void, so it cannot be chained like the setters above.
        metaData.setStatus(messageDetail.status);
        String userId = messageDetail.getUserId();
        if (StringUtils.isNotEmpty(userId)) {
            metaData.setUserId(Long.valueOf(userId));
        }
        return metaData;
    }

    /**
     * Unlike Message.fromJsonString, this logs nothing on failure, so a null result carries no
     * record of the cause.
     */
    public static MetaData fromJsonString(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, MetaData.class);
        } catch (Exception e) {
            return null;
        }
    }

    // Values the callers read and write by these names.
    private Long categoryId;
    private String content;
    private String flag;
    /**
     * A Long here, while Message keeps groupId as a String, so values copied between the two need
     * converting.
     */
    private Long groupId;
    private String groupNumber;
    protected String name;
    private String status;
    private Long targetId;
    private Long valueId;
    private String value;
    private String year;

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getContent() {
        return content;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValueId(Long valueId) {
        this.valueId = valueId;
    }

    public void setYear(String year) {
        this.year = year;
    }
}

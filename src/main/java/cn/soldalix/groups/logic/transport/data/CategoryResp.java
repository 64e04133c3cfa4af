package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategoryResp extends BaseResp {
    public Category approveFrom;
    public List<CategoryResp.Category> approveFroms;
    public List<CategoryResp.Category> assetManageTypes;
    private Integer bookable;
    private List<CategoryResp.CampusInfo> campus;
    private ArrayList<CategoryResp.Category> categories;
    public Category category;
    private ArrayList<CategoryResp.Category> categorys;
    private Integer count3;
    private List<CategoryResp.Category> datas;
    private List<CategoryResp.Category> datas2;
    private String endDate;
    private Integer isAllowOrder;
    private Integer isJoin;
    private Long lastTime;
    private Long lastUpdateTime;
    private List<MetaData> metaDatas;
    public MetaData methodMetaData;
    private List<CategoryResp.Category> parents;
    private List<GroupRelationInfo> relations;
    public Double remainScore;
    public Long schoolId;
    private Long sequence;
    private String startDate;
    private Long syncTime;
    public ArrayList<CategoryResp.Category> tags;
    private Long timestamp;
    private String title;
    private Long ts;
    private Long version;

    public Integer getBookable() {
        return bookable;
    }

    public List<CategoryResp.CampusInfo> getCampus() {
        return campus;
    }

    public ArrayList<CategoryResp.Category> getCategories() {
        return categories != null ? categories : categorys;
    }

    public Category getCategory() {
        return category;
    }

    public ArrayList<CategoryResp.Category> getCategoryList() {
        return getCategorys();
    }

    public ArrayList<CategoryResp.Category> getCategorys() {
        return categorys != null ? categorys : categories;
    }

    public Integer getCount3() {
        return count3;
    }

    public List<CategoryResp.Category> getDatas() {
        return datas;
    }

    public List<CategoryResp.Category> getDatas2() {
        return datas2;
    }

    public String getEndDate() {
        return endDate;
    }

    public Integer getIsAllowOrder() {
        return isAllowOrder;
    }

    public Integer getIsJoin() {
        return isJoin;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public List<MetaData> getMetaDataList() {
        return metaDatas;
    }

    public List<MetaData> getMetaDatas() {
        return metaDatas;
    }

    public List<CategoryResp.Category> getParents() {
        return parents;
    }

    public List<GroupRelationInfo> getRelations() {
        return relations;
    }

    public Long getSequence() {
        return sequence;
    }

    public String getStartDate() {
        return startDate;
    }

    public Long getSyncTime() {
        return syncTime;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public Long getTs() {
        return ts;
    }

    public Long getVersion() {
        return version;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setCategorys(ArrayList<CategoryResp.Category> categorys) {
        this.categorys = categorys;
    }

    public void setMetaDataList(List<MetaData> metaDataList) {
        this.metaDatas = metaDataList;
    }

    public static CategoryResp parseJson(String json) {
        return GsonUtil.getGson().fromJson(json, CategoryResp.class);
    }

    public static CategoryResp fromJson(String json) {
        return GsonUtil.getGson().fromJson(json, CategoryResp.class);
    }

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }

    public String toJsonString() {
        return GsonUtil.getGson().toJson(this);
    }

    /**
     * Returns the list it was given, so a caller can fill a new list in the same statement.
     */
    public List<MetaData> setMetaDatas(List<MetaData> metaDatas) {
        this.metaDatas = metaDatas;
        return metaDatas;
    }

    public static class CampusInfo implements Serializable {
        private ArrayList<CategoryResp.Category> categorys;
        private String name2;

        public ArrayList<CategoryResp.Category> getCategorys() {
            return categorys;
        }

        public String getName2() {
            return name2;
        }

    }

    public static class Category implements Serializable, com.chad.library.adapter.base.entity.MultiItemEntity {
        public List<CategoryResp.Category> approveContents;
        public List<GroupRelationInfo> approveFromPersons;
        public List<CategoryResp.Category> approveProjects;
        public CookbookData.TableLimit bookDinnerInfo;
        private Long categoryId;
        private String categoryName;
        private String categoryType;
        public List<CategoryResp.Category> children;
        private List<CategoryResp.Category> childs;
        public String content;
        private Integer count;
        private String data;
        private List<CategoryResp.Category> datas;
        private String description;
        public String endDate;
        public String endTime;
        private String extension;
        private String flag;
        public Long fromId;
        private String groupId;
        private Long id;
        private Integer isSelect;
        private Integer itemType;
        private String key;
        public String length;
        public int localCount;
        private String logo;
        private String name;
        public Long optionId;
        public List<CategoryResp.Category> options;
        private String parentId;
        private String parentName;
        private String remark;
        private String reviseNote;
        private Long schoolId;
        public Integer score;
        private String serialNumber;
        private String sort;
        public String startDate;
        public String startTime;
        private String status;
        private String type;
        private String url;
        private String userId;
        private String value;
        private double wipedAmount;

        public Category() {
        }

        /**
         * A copy of other: the lists and objects it holds are shared, not copied.
         */
        public Category(Category other) {
            this.approveContents = other.approveContents;
            this.approveFromPersons = other.approveFromPersons;
            this.approveProjects = other.approveProjects;
            this.bookDinnerInfo = other.bookDinnerInfo;
            this.categoryId = other.categoryId;
            this.categoryName = other.categoryName;
            this.categoryType = other.categoryType;
            this.children = other.children;
            this.childs = other.childs;
            this.content = other.content;
            this.count = other.count;
            this.data = other.data;
            this.datas = other.datas;
            this.description = other.description;
            this.endDate = other.endDate;
            this.endTime = other.endTime;
            this.extension = other.extension;
            this.flag = other.flag;
            this.fromId = other.fromId;
            this.groupId = other.groupId;
            this.id = other.id;
            this.isSelect = other.isSelect;
            this.itemType = other.itemType;
            this.key = other.key;
            this.length = other.length;
            this.localCount = other.localCount;
            this.logo = other.logo;
            this.name = other.name;
            this.optionId = other.optionId;
            this.options = other.options;
            this.parentId = other.parentId;
            this.parentName = other.parentName;
            this.remark = other.remark;
            this.reviseNote = other.reviseNote;
            this.schoolId = other.schoolId;
            this.score = other.score;
            this.serialNumber = other.serialNumber;
            this.sort = other.sort;
            this.startDate = other.startDate;
            this.startTime = other.startTime;
            this.status = other.status;
            this.type = other.type;
            this.url = other.url;
            this.userId = other.userId;
            this.value = other.value;
            this.wipedAmount = other.wipedAmount;
        }

        public Long getCategoryId() {
            return categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getCategoryType() {
            return categoryType;
        }

        public List<CategoryResp.Category> getChilds() {
            return childs;
        }

        public Integer getCount() {
            return count;
        }

        public String getData() {
            return data;
        }

        public List<CategoryResp.Category> getDatas() {
            return datas;
        }

        public String getDescription() {
            return description;
        }

        public String getExtension() {
            return extension;
        }

        public String getFlag() {
            return flag;
        }

        public String getGroupId() {
            return groupId;
        }

        public Long getId() {
            return id;
        }

        public Integer getIsSelect() {
            return isSelect;
        }

        public int getItemType() {
            // Without an item type the row's numeric type (the cook book's 31 section, 32 food) is its view type; else 0.
            return itemType != null ? itemType : type != null && type.matches("\\d+") ? Integer.parseInt(type) : 0;
        }

        public String getKey() {
            return key;
        }

        public int getLocalCount() {
            return localCount;
        }

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }

        public String getParentId() {
            return parentId;
        }

        public String getParentName() {
            return parentName;
        }

        public String getRemark() {
            return remark;
        }

        public Long getSchoolId() {
            return schoolId;
        }

        public Integer getScore() {
            return score;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getSort() {
            return sort;
        }

        public String getStatus() {
            return status;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getUserId() {
            return userId;
        }

        public String getValue() {
            return value;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public void setCategoryType(String categoryType) {
            this.categoryType = categoryType;
        }

        public void setChilds(List<CategoryResp.Category> childs) {
            this.childs = childs;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setDatas(List<CategoryResp.Category> datas) {
            this.datas = datas;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIsSelect(Integer isSelect) {
            this.isSelect = isSelect;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setParentName(String parentName) {
            this.parentName = parentName;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setReviseNote(String reviseNote) {
            this.reviseNote = reviseNote;
        }

        public void setScore(Integer score) {
            this.score = score;
        }

        public void setSort(String sort) {
            this.sort = sort;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setWipedAmount(double wipedAmount) {
            this.wipedAmount = wipedAmount;
        }

        public static Category fromJson(String json) {
            return GsonUtil.getGson().fromJson(json, Category.class);
        }

        public String toJson() {
            return GsonUtil.getGson().toJson(this);
        }

        /**
         * Some callers hold the id as an Integer; it is kept as a Long.
         */
        public void setId(Integer id) {
            this.id = id == null ? null : id.longValue();
        }
    }
}

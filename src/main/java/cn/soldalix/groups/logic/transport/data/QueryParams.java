/*
 * Query parameter holder whose fields are private and have no accessors or constructors, so values
 * can be set or read only through reflection, such as JSON serialization.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 查询参数实体类
 */
public class QueryParams {

    private Long userId;

    private String type;

    private Long categoryId;

    private String queryType;

    private String startDate;

    private String endDate;

    private Long parentId;

    private String id;

    private String groupId;

    private String extension;

    private String msgId;


}

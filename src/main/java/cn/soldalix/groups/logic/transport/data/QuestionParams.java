/*
 * Query parameters for fetching questions. Only fromUserId and type can be set in this class; the
 * other seven fields have no accessor.
 */
package cn.soldalix.groups.logic.transport.data;

public class QuestionParams {
    private Long id;
    private String type;
    private String extension;
    private Long categoryId;
    private String fromUserId;
    private Integer isFirst;
    private String range;
    private String questionTypes;
    private String diffcultys;

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }
    public void setType(String type) {
        this.type = type;
    }
}

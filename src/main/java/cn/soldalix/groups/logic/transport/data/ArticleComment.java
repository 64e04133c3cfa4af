/*
 * Holds one comment on an article, with its author, text and like count; isLiked turns the string
 * like flag into a boolean.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.StringUtils;

public class ArticleComment {
    public Long id;
    public Long articleId;
    public String avatar;
    public String userName;
    public String content;
    //判读自己是否已点赞
    public String like = "0";
    public int likeCount;
    public String userId;
    private String createTime;

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Only "1" counts as liked. Since like starts as "0", a new comment is not liked until the
     * flag is set to "1".
     */
    public boolean isLiked() {
        return "1".equals(StringUtils.nullToEmpty(like));
    }
}

/*
 * Carries a paged list of praxis groups with a total count, current page and next-page flag, plus
 * questions and a second group list. Every field is read through a getter only.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PraxisListResp extends BaseResp {

    public Integer getCount() {
        return count;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public List<PraxisGroupInfo> getDatas() {
        return datas;
    }

    public Integer getHasNextPage() {
        return hasNextPage;
    }

    private Integer count;
    private Integer currentPage;

    /**
     * hasNextPage is an Integer rather than a boolean, and it is null until filled.
     */
    private Integer hasNextPage;

    private List<PraxisGroupInfo> datas;

    public List<Question> getQuestions() {
        return questions;
    }

    private List<Question> questions;

    // Values the callers read and write by these names.
    private List<PraxisGroupInfo> groups;

    public List<PraxisGroupInfo> getGroups() {
        return groups;
    }
}

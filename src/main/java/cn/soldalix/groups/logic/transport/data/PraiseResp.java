/*
 * Response holding a list of praises read through getPraises; the list is null when absent.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PraiseResp extends BaseResp{

    public PraiseResp() {
    }

    private List<PraiseInfo> praises;

    public List<PraiseInfo> getPraises() {
        return praises;
    }
}

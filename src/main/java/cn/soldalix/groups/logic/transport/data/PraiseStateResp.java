package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PraiseStateResp extends BaseResp {
    private List<PraiseState> states;

    public List<PraiseState> getStates() {
        return states;
    }

}

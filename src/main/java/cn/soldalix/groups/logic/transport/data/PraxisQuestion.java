package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PraxisQuestion {
    private String explain;
    private Long id;
    private List<PraxisOption> options;
    private String rightAnswer;
    private String type;

    public String getExplain() {
        return explain;
    }

    public Long getId() {
        return id;
    }

    public List<PraxisOption> getOptions() {
        return options;
    }

    public String getRightAnswer() {
        return rightAnswer;
    }

    public String getType() {
        return type;
    }

}

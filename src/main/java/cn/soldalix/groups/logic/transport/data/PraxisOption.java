package cn.soldalix.groups.logic.transport.data;

public class PraxisOption {
    private boolean id;
    private Integer proportion;
    private Integer sort;

    public boolean getId() {
        return id;
    }

    public Integer getSort() {
        return sort;
    }

    public void setProportion(Integer proportion) {
        this.proportion = proportion;
    }

}

package cn.soldalix.groups.logic.transport.data;

public class ManagerItem {
    public boolean dividerGone;
    public String groupNumber;
    public String title;
}

package cn.soldalix.groups.logic.transport.data;

public class SectionItem {
    public String section;
}

package cn.soldalix.groups.logic.transport.data;

public class SectionWrapper {
    public String header;
    public boolean isHeader;
    public Object t;
}

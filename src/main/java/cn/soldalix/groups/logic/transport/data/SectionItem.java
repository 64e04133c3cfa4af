package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class SectionItem implements Serializable {
    public String section;
}

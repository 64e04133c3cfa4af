package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class ManagerItem implements Serializable {
    public boolean dividerGone;
    public String groupNumber;
    public String title;
}

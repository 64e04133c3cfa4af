package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class GroupSnapshot implements Serializable {
}

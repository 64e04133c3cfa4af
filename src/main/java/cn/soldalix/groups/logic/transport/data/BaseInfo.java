package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class BaseInfo implements Serializable {
}

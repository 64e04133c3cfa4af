package cn.soldalix.groups.utils.classutil;

public class ClassUtilTcpManager {
}

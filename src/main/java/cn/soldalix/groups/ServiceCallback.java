package cn.soldalix.groups;

public class ServiceCallback {
}

package cn.soldalix.groups.utils;

public interface Cancelable {
}

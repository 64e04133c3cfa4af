package cn.soldalix.groups.utils;

public interface BackPressHandler {
}

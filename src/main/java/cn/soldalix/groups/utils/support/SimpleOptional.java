package cn.soldalix.groups.utils.support;

public class SimpleOptional<T> {
}

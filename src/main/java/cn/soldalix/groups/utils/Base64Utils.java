package cn.soldalix.groups.utils;

public class Base64Utils {
}

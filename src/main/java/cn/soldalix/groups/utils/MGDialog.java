package cn.soldalix.groups.utils;

public class MGDialog {
}

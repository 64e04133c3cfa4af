package cn.soldalix.groups.utils.span;

public class StatusColorSpan {
}

package cn.soldalix.groups.logic.model;

public class MessageItem {
}

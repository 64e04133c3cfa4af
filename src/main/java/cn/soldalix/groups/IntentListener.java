package cn.soldalix.groups;

public abstract class IntentListener {
}

package cn.soldalix.groups;

public class FeatureFlags {
}

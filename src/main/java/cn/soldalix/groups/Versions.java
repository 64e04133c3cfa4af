package cn.soldalix.groups;

public class Versions {
}

package cn.soldalix.groups;

public class AppConfig {
}

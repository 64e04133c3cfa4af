package cn.soldalix.groups.utils.danmu.model;

public class DanmakuEntity {
}

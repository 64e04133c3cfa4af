/*
 * Single callback carrying a total, a task counter and transferred bytes.
 */
package cn.soldalix.groups.utils;

/**
 * 数据传输监听器
 */
public interface ByteCountListener {

	void onCountChanged(long total, int taskCounter, long currentTransferredBytes);
}

/*
 * Single callback receiving a path plus total, current and step values.
 */
package cn.soldalix.groups.utils;

/**
 * 传输进度监听器
 */
public interface TransferProgressListener {

	void onProgress(String path, long total, long current, long step);
}

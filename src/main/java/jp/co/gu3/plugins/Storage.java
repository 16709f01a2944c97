/*
 * Returns the free bytes at a path: available blocks times block size.
 */
package jp.co.gu3.plugins;

import android.os.StatFs;

public class Storage {
	// 保存先デバイスの空き容量取得
	public static long getStorageFree(String path) {
		StatFs sf = new StatFs(path);
		return (long)sf.getAvailableBlocks() * sf.getBlockSize();
	}
}

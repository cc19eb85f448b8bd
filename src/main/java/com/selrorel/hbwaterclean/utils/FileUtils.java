/*
 * Holds the app's storage folder path and creates the folder, with any missing parents, when it is
 * absent.
 */
package com.selrorel.hbwaterclean.utils;

import java.io.File;

/**
 * 文件工具类，初始化文件夹
 * 
 */
public class FileUtils {
	public static String FilePath = "/sdcard/fuleyou/";

	public static void initFile() {
		File file = new File(FilePath);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
}

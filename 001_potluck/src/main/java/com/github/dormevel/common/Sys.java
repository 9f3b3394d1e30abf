package com.github.dormevel.common;

import java.io.File;

public class Sys {

	public static final String LBR = "\r\n";

	public static final String SEP = File.separator;

	/**
	 * name while folder + name + extension does not exist (unless alwaysNumbered), else name_1,
	 * name_2, ...
	 */
	public static String getUniqueNameWithinFolder(String folder, String name, String extension,
			boolean alwaysNumbered) {
		if (!alwaysNumbered && !new File(folder + name + extension).exists()) {
			return name;
		}
		int i = 1;
		while (new File(folder + name + "_" + i + extension).exists()) {
			i++;
		}
		return name + "_" + i;
	}
}

package com.github.dormevel.web.core;

import java.io.File;
import java.io.IOException;

public interface ITakesScreenshot {

	/**
	 * A PNG of the page in a temporary file.
	 */
	File getScreenshotAsFile();

	/**
	 * Writes a PNG of the page to folder + name + ".png"; folder ends with a separator.
	 */
	File getScreenshotAsFile(String folder, String name) throws IOException;
}

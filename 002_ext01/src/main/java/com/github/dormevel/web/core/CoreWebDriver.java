/*
 * Holds the Selenium driver plus a per-identifier cache of found elements. MyWebDriver reads and
 * fills the cache through getBuffered and putBuffered, and CoreWebElement empties it through
 * clearBuffer when an element goes stale. Scripts and screenshots cast the driver to Selenium's
 * optional interfaces.
 */
package com.github.dormevel.web.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

/**
 * Wraps the Selenium WebDriver and keeps the elements found per identifier until clearBuffer.
 */
public class CoreWebDriver implements ITakesScreenshot {
	private static final String DOT_PNG = ".png";

	private final WebDriver webDriver;
	/**
	 * A missing key means the identifier has not been searched since the last clear; a cached list
	 * may hold a single null when nothing was found.
	 */
	private final Map<String, List<ICoreWebElement>> buffer = new HashMap<String, List<ICoreWebElement>>();

	public CoreWebDriver(WebDriver webDriver) {
		this.webDriver = webDriver;
	}

	public WebDriver getWebDriver() {
		return webDriver;
	}

	public Object executeScript(String script) {
		// The cast throws ClassCastException if the driver does not implement JavascriptExecutor.
		return ((JavascriptExecutor) webDriver).executeScript(script);
	}

	public void clearBuffer() {
		buffer.clear();
	}

	List<ICoreWebElement> getBuffered(String identifier) {
		return buffer.get(identifier);
	}

	void putBuffered(String identifier, List<ICoreWebElement> elements) {
		buffer.put(identifier, elements);
	}

	List<ICoreWebElement> findElements(By by) {
		return CoreWebElement.wrap(webDriver.findElements(by), this);
	}

	@Override
	public File getScreenshotAsFile() {
		return ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
	}

	@Override
	public File getScreenshotAsFile(String folder, String name) throws IOException {
		// The path is plain concatenation: folder "out/" and name "shot" give out/shot.png, while
		// folder "out" would give outshot.png.
		File file = new File(folder + name + DOT_PNG);
		Files.write(file.toPath(), ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.BYTES));
		return file;
	}
}

/*
 * Gives each table its own Chromium session driven through Selenium. A browser is started lazily
 * by getMyWebDriver, or replaced by replaceDriver. Each start uses a fresh temporary profile
 * directory, the fixed headless switches and any extra ones. quitBrowser ends the session and
 * deletes that profile. The window methods read and set position and size through getMyWebDriver,
 * and stop quits the browser after the table itself has stopped. Starting and quitting both run
 * while holding the table's monitor.
 */
package com.github.dormevel.potluck.ext01;

import com.github.dormevel.potluck.SimpleTable;
import com.github.dormevel.web.core.CoreWebDriver;
import com.github.dormevel.web.core.MyWebDriver;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * A table with its own headless Chromium, started on first use and quit when the table stops.
 */
public class WebDriverTable extends SimpleTable implements IWebDriverTable {
	private static final String MAIN_KEY = "main";

	private static final String CHROMIUM = "/usr/bin/chromium";
	private static final String CHROMEDRIVER = "/usr/bin/chromedriver";

	/**
	 * Base switches for every start, added before the profile directory and the caller's own
	 * switches.
	 */
	private static final String[] SWITCHES = {"--headless=new", "--no-sandbox", "--disable-gpu",
			"--disable-dev-shm-usage", "--disable-quic", "--no-first-run", "--disable-background-networking",
			"--disable-component-update", "--disable-sync"};

	/**
	 * Null until first use and after quitBrowser. While it is non-null, a session is running and
	 * userDataDir is that session's profile.
	 */
	private MyWebDriver myWebDriver = null;
	private File userDataDir = null;

	@Override
	public synchronized MyWebDriver getMyWebDriver() {
		// The lazy start uses no extra switches and opens no page.
		if (myWebDriver == null) {
			startBrowser(new ArrayList<String>(), null);
		}
		return myWebDriver;
	}

	/**
	 * Option main is the page to open; every other key=value is the switch --key=value (--key when
	 * the value is empty).
	 */
	@Override
	public synchronized void replaceDriver(Map<String, Object> options) {
		String page = null;
		List<String> switches = new ArrayList<String>();
		for (Map.Entry<String, Object> option : options.entrySet()) {
			// String.valueOf turns a null value into the text null. For example, main=about:blank,
			// window-size=800,600 and incognito with an empty value give the page about:blank plus
			// --window-size=800,600 and --incognito.
			String value = String.valueOf(option.getValue());
			if (option.getKey().equals(MAIN_KEY)) {
				page = value;
			} else {
				switches.add("--" + option.getKey() + (value.isEmpty() ? "" : "=" + value));
			}
		}
		// Any running browser is quit and its profile deleted before the new one starts; with no
		// browser running this does nothing.
		quitBrowser();
		startBrowser(switches, page);
	}

	private void startBrowser(List<String> switches, String page) {
		try {
			// Each start gets a new profile directory with the prefix potluck-chromium. If
			// creating it fails, the IOException is rethrown unchecked and no browser starts.
			userDataDir = Files.createTempDirectory("potluck-chromium").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ChromeOptions chromeOptions = new ChromeOptions();
		chromeOptions.setBinary(CHROMIUM);
		chromeOptions.addArguments(SWITCHES);
		chromeOptions.addArguments("--user-data-dir=" + userDataDir.getAbsolutePath());
		chromeOptions.addArguments(switches);
		ChromeDriverService service = new ChromeDriverService.Builder()
				.usingDriverExecutable(new File(CHROMEDRIVER)).build();
		WebDriver webDriver = new ChromeDriver(service, chromeOptions);
		myWebDriver = new MyWebDriver(new CoreWebDriver(webDriver));
		if (page != null) {
			// The page is loaded only after myWebDriver is assigned, so a session whose first load
			// throws can still be quit later.
			webDriver.get(page);
		}
	}

	private void quitBrowser() {
		// Only a running session is quit. The profile is then deleted quietly, so a failed delete
		// throws nothing.
		if (myWebDriver != null) {
			myWebDriver.getCoreWebDriver().getWebDriver().quit();
			myWebDriver = null;
			FileUtils.deleteQuietly(userDataDir);
		}
	}

	/**
	 * Each call goes through getMyWebDriver, so any window query or change starts a browser if
	 * none is running.
	 */
	private WebDriver.Window window() {
		return getMyWebDriver().getCoreWebDriver().getWebDriver().manage().window();
	}

	@Override
	public void maxSize() {
		window().maximize();
	}

	@Override
	public Rectangle getRectangle() {
		// Position and size combine into an AWT rectangle: position (10,20) with size 800x600
		// gives Rectangle(10,20,800,600).
		Point position = window().getPosition();
		Dimension size = window().getSize();
		return new Rectangle(position.getX(), position.getY(), size.getWidth(), size.getHeight());
	}

	@Override
	public void setRectangle(Rectangle rect) {
		window().setPosition(new Point(rect.x, rect.y));
		window().setSize(new Dimension(rect.width, rect.height));
	}

	/**
	 * Stops the table, then quits its browser.
	 */
	@Override
	public boolean stop() {
		// super.stop runs outside this table's monitor. Only the browser teardown is synchronized,
		// so it cannot interleave with a start in getMyWebDriver or replaceDriver. The browser is
		// quit whatever super.stop returns.
		boolean stopped = super.stop();
		synchronized (this) {
			quitBrowser();
		}
		return stopped;
	}
}

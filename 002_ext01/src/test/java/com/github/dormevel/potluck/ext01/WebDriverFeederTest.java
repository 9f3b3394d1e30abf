/*
 * Drives WebDriverFeeder with scripts that first open a bundled page in a 640 by 480 window.
 * Results are then read from the environment of the table named main and from the captured output.
 * A separate test builds a WebDriverTable directly to check the search order of MyWebDriver.find
 * and the rules of WebUtils.toRectangle.
 */
package com.github.dormevel.potluck.ext01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dormevel.common.MyEnvironment;
import com.github.dormevel.web.WebUtils;
import com.github.dormevel.web.core.MyWebDriver;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class WebDriverFeederTest {
	/**
	 * Every script first sets page to the file URI of page.html and opens it in a fresh browser of
	 * fixed size; the screenshot width of 640 relies on this.
	 */
	private static final String OPEN = "set page=\"" + page() + "\"\nreplaceBrowser %page% window-size=640,480\n";

	/**
	 * Feeder output lands here with auto-flush, so messages can be searched after a run.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private static String page() {
		try {
			return Paths.get(WebDriverFeederTest.class.getResource("/page.html").toURI()).toUri().toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private MyEnvironment run(String script) {
		WebDriverFeeder feeder = new WebDriverFeeder(new Scanner(OPEN + script), new PrintStream(out, true));
		feeder.start();
		return feeder.getTable("main").getMyEnvironment();
	}

	@Test
	void replaceBrowserOpensThePageAndTestFieldTellsWhatIsThere() {
		MyEnvironment env = run("testField q into=there\ntestField nowhere into=gone\n");
		assertEquals("TEST_EXIST", env.getString("there"));
		assertEquals("TEST_NOT_EXIST", env.getString("gone"));
	}

	@Test
	void fillTypesTextPicksAnOptionByTextAndFailsForAMissingField() {
		MyEnvironment env = run("fill q=hello color=Green\ntestField q-hello into=typed\n"
				+ "testField color-g into=picked\nfill color=Red q=bye\ntestField q-bye into=after\nfill nowhere=x\n");
		assertEquals("TEST_EXIST", env.getString("typed"));
		assertEquals("TEST_EXIST", env.getString("picked"));
		assertEquals("TEST_EXIST", env.getString("after"), "a field after a select is filled too");
		assertTrue(out.toString().contains("nowhere is ambiguous or not found"));
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void clickAllClicksUntilNoMatchIsLeft() {
		// two buttons b, each replaced once by a new b when clicked; the last click marks done
		MyEnvironment env = run("clickAll b\ntestField done into=done\ntestField b into=left\n"
				+ "clickAll stay\ntestField stayed into=stayed\n");
		assertEquals("TEST_EXIST", env.getString("done"));
		assertEquals("TEST_NOT_EXIST", env.getString("left"));
		assertEquals("TEST_EXIST", env.getString("stayed"), "a button that stays is clicked once");
	}

	@Test
	void screenShotWritesThePngTheHtmlAndTheCrop(@TempDir Path dir) throws Exception {
		String to = dir.toString() + File.separator;
		MyEnvironment env = run("screenShot to=\"" + to + "\" saveHtml=true\n"
				+ "screenShot name=part crop=10:20:110:70 into=cut\n");
		// The full screenshot is last_screenShot.png in the given folder, and its width matches
		// the window size set in OPEN.
		assertEquals(640, ImageIO.read(new File(to + "last_screenShot.png")).getWidth());
		// The saved page source is decoded as UTF-16.
		String html = new String(Files.readAllBytes(dir.resolve("last_screenShot.html")), StandardCharsets.UTF_16);
		assertTrue(html.contains("<title>Potluck</title>"));
		assertEquals(to + "part.png", env.getString("cut"));
		BufferedImage cut = ImageIO.read(new File(to + "part.png"));
		// crop=10:20:110:70 is corner to corner, so the cut is 110-10=100 wide and 70-20=50 high.
		assertEquals(100, cut.getWidth());
		assertEquals(50, cut.getHeight());
	}

	@Test
	void findAndToRectangleFollowTheirRules() throws Exception {
		WebDriverTable table = new WebDriverTable();
		try {
			table.replaceDriver(Map.of("main", page()));
			MyWebDriver d = table.getMyWebDriver();
			assertEquals("q", d.find("q").get(0).getAttribute("id")); // id before name
			// hue is not an id, so the name search finds the element whose id is color.
			assertEquals("color", d.find("hue").get(0).getAttribute("id"));
			assertEquals("Next page", d.find("Next page").get(0).getText());
			// "Next" fails the exact link-text search but matches by partial link text.
			assertEquals("Next page", d.find("Next").get(0).getText());
			// li matches no id, name or link, so the tag search returns both items.
			assertEquals(2, d.find("li").size());
			assertEquals("two", d.find("//li[2]").get(0).getText());
			// //li[ is an invalid XPath. Its InvalidSelectorException is swallowed, and not-found
			// comes back as a one-element list holding null.
			assertEquals(1, d.find("//li[").size());
			assertNull(d.find("//li[").get(0));

			assertEquals(new Rectangle(10, 20, 100, 50), WebUtils.toRectangle(d, "10:20:110:70"));
			// h1 is grown by 1 left, 2 up, 3 right and 4 down; a result of 299,38,54,26 means h1
			// sits at 300,40 with size 50 by 20.
			assertEquals(new Rectangle(299, 38, 54, 26), WebUtils.toRectangle(d, "1:2:3:4^h1"));
			// Empty number fields grow nothing, so the result is the plain union of h1 and box,
			// starting at h1's corner 300,40.
			assertEquals(new Rectangle(300, 40, 110, 170), WebUtils.toRectangle(d, "^h1^^box"));
			// Three numbers make toNumbers throw NumberFormatException, which toRectangle turns
			// into null.
			assertNull(WebUtils.toRectangle(d, "1:2:3"));
			// No search finds nowhere, so find yields null and toRectangle returns null.
			assertNull(WebUtils.toRectangle(d, "^nowhere"));
		} finally {
			// Runs in finally, so the table is stopped even when an assertion fails.
			table.stop();
		}
	}
}

/*
 * Handles screenShot: saves the page as a PNG in a folder, stores its path in an environment
 * variable, optionally saves the page source beside it, outlines elements or rectangles in red and
 * crops the image. The folder, the variable name and the saveHtml flag persist in fields across
 * calls on one guest, while the debug line is static and shared by all instances. The PNG is
 * written, reread, drawn on, rewritten and then cropped in place.
 */
package com.github.dormevel.potluck.ext01;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.Feedback.EStatus;
import com.github.dormevel.common.Sys;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;
import com.github.dormevel.potluck.AbstractSimpleGuest;
import com.github.dormevel.potluck.IGuest;
import com.github.dormevel.web.WebUtils;
import com.github.dormevel.web.core.ICoreWebElement;
import com.github.dormevel.web.core.MyWebDriver;
import com.github.dormevel.web.core.StaleElementException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

public class Screenshot extends AbstractSimpleGuest<IWebDriverTable> {
	private static final String DOT_PNG = ".png";
	private static final String DOT_HTML = ".html";
	
	private static final String SCREENSHOT_KEY = "screenShot";
	private static final String TO_KEY = "to";
	private static final String SAVE_HTML_KEY = "saveHtml";
	
	private static final String INTO_KEY = "into";
	
	private static final String HIGHLIGHT_KEY = "highlight";
	private static final String CROP_KEY = "crop";
	
	private static final String NAME_KEY = "name";
	
	private static final String DEBUG_KEY = "debug";
	
	/**
	 * Static, so a debug line set once is injected after every later screenshot by any instance
	 * until a dish sets it again.
	 */
	private static String debug = "";
	
	private boolean saveHtml = false;
	private String to = null;
	private String into = "last_screenShot";

	@Override
	public String help(String flavor) {
		String help = "";
		if(flavor.equals(SCREENSHOT_KEY)) {
			help += "  " + SCREENSHOT_KEY + " " + TO_KEY + "=C:\\temp\\ " + INTO_KEY + "=screenShotFileVar;\r\n";
			help += "  " + SCREENSHOT_KEY +
					" " + TO_KEY + "=C:\\temp\\ " + NAME_KEY + "=fielName " + SAVE_HTML_KEY + "=[true|false] " +
					HIGHLIGHT_KEY + "=element1:element2:... " +
					HIGHLIGHT_KEY + "1=x1:y1:x2:y2^element1^x1:y1:x2:y2^element2^... " +
					HIGHLIGHT_KEY + "2=x1:y1:x2:y2^element1^x1:y1:x2:y2^element2^... " +
					CROP_KEY + "=x1:y1:x2:y2^element1^x1:y1:x2:y2^element2^...;\r\n Parameter " + TO_KEY + " is Optional if specified by above command.";
			help += "  " + SCREENSHOT_KEY + " " + DEBUG_KEY + "=break;\r\n";
		}

		return help;
	}

	@Override
	public Feedback have(IDish dish) {
		try {
			MyWebDriver myWebDriver = myTable.getMyWebDriver();

			String cmd = dish.getFlavor().getFlavorName();
			
			// Runs for every flavor, so the previous path stored under into is emptied even when
			// the command is not handled here.
			if(into != null && !into.isEmpty()) {
				myTable.getMyEnvironment().put(into, "");
			}
			
			if(cmd.equals(SCREENSHOT_KEY)) {
				if(dish.containsElement(DEBUG_KEY)) {
					debug = dynamic(dish.getStringElement(DEBUG_KEY));
				}
				
				String sPath = dynamic(dish.getStringElement(TO_KEY));
				if(sPath != null && !sPath.isEmpty()) {
					to = sPath;
				}

				// to keeps the last folder given, so only the first screenShot must name one; a
				// call with none given yet fails here.
				if(to == null || to.isEmpty()) {
					return new Feedback(EStatus.FAIL, "Missing parameter: " + TO_KEY);
				}
				else
				{
					// Ensures the folder ends in a separator because file names are later joined
					// by plain concatenation.
					if(!to.endsWith("/") && !to.endsWith("\\")) {
						to += Sys.SEP;
					}
					File f = new File(to);
					if(!f.isDirectory()) {
						FileUtils.forceMkdir(new File(to));
					}
					
					// Clear up environment value so that it won't be reused by mistake
					myTable.getMyEnvironment().put(into, "");
					
					// When into names a new variable, the old one is emptied above and the new one
					// below.
					String sVar = dynamic(dish.getStringElement(INTO_KEY));
					if(sVar != null && !sVar.isEmpty()) {
						into = sVar;
					}
					
					// Clear up environment value so that it won't be reused by mistake
					myTable.getMyEnvironment().put(into, "");
					
					String name = dynamic(dish.getStringElement(NAME_KEY, "main"));
					if(name == null || name.isEmpty()) {
						name = "last_screenShot";
					}
					
					// The base name returned by Sys.getUniqueNameWithinFolder is used for both the
					// .png and the .html file.
					name = Sys.getUniqueNameWithinFolder(to, name, DOT_PNG, false);
					
					// saveHtml keeps its value across calls until a dish sets it again.
					if(dish.containsElement(SAVE_HTML_KEY)) {
						saveHtml = Boolean.parseBoolean(dynamic(dish.getStringElement(SAVE_HTML_KEY)));
					}
					
					String fullPath = to + name + DOT_PNG;
					
					File file = null;
					// First the driver writes the PNG straight into the folder; if that throws,
					// its own screenshot file is copied to the same path instead.
					try {
						myWebDriver.getCoreWebDriver().getScreenshotAsFile(to, name);
						file = new File(to + name + DOT_PNG);
					}
					catch(Exception e)
					{
						
						File scrFile = myWebDriver.getCoreWebDriver().getScreenshotAsFile();
						file = new File(fullPath);
						FileUtils.copyFile(scrFile, file);
					}
					
					// The path is stored before drawing, so it stays set even if highlighting or
					// writing later fails.
					myTable.getMyEnvironment().put(into, fullPath);
					
					if(saveHtml) {
						String htmlFullPath = to + name + DOT_HTML;
						FileUtils.writeStringToFile(new File(htmlFullPath), myTable.getMyWebDriver().getPageSource(), "utf-16");
					}
					
					File imageFile = new File(fullPath);
					BufferedImage img = ImageIO.read(imageFile);
					Graphics2D graph = img.createGraphics();
					graph.setColor(Color.RED);
					graph.setStroke(new BasicStroke(3.0f));
					
					String sElements = dynamic(dish.getStringElement(HIGHLIGHT_KEY));
					if(sElements != null && !sElements.trim().isEmpty()) {
						String[] elements = sElements.trim().split(":");
						highlight(graph, elements);
					}
					
					// Keys such as highlight1 or highlight2 (trimmed, starting with highlight but
					// not equal to it) each give one rectangle via WebUtils.toRectangle; empty
					// values and null rectangles are skipped.
					for(String _key: dish.getElementKeySet())
					{
						String key = _key.trim();
						if(key != null && !key.isEmpty()
							&& !key.equals(HIGHLIGHT_KEY)
							&& key.startsWith(HIGHLIGHT_KEY))
						{
							String sRec = dynamic(dish.getStringElement(key));
							if(sRec == null || sRec.trim().isEmpty()) {
								continue;
							}
							Rectangle rect = WebUtils.toRectangle(myTable.getMyWebDriver(), sRec);
							if(rect != null)
							{
								highlight(graph, rect);							
							}
						}
					}
					graph.dispose();
					ImageIO.write(img, "png", new File(fullPath));
					
					String msg = "";
					// Cropping runs after the outlined image is saved; a crop failure only adds a
					// warning and the result is still YAMI.
					String sRec = dynamic(dish.getStringElement(CROP_KEY));
					if(sRec != null && !sRec.trim().isEmpty()) {
						Rectangle rect = WebUtils.toRectangle(myTable.getMyWebDriver(), sRec);
						if(rect != null)
						{
							try {
								crop(fullPath, rect);
							}
							catch(Exception e)
							{
								msg += "Warning: " + e.getMessage();
							}
						}
						else
						{
							msg += "\r\nInvalid Crop Parameters: " + sRec;
						}
					}
					
					// A nonempty debug line is cut in as a new supply at position 0, with the
					// dish's first stack entry and screenShot added to its stack.
					if(!debug.isEmpty()) {
						ISupply supply = myTable.getMyHost(). getTemplateSupply();
						supply.setLines(new String[]{debug});
						supply.addStack(dish.getSupply().getStack(0));
						supply.addStack(SCREENSHOT_KEY);
						myTable.cutInSupply(supply, 0);
					}
					
					msg += "\r\nScreenshot File: " + fullPath;
					
					return new Feedback(EStatus.YAMI, msg);
				}
			}
		}
		catch (StaleElementException e)
		{
			return new Feedback(EStatus.STALE_ELEMENT, e.getMessage());
		}
		catch (Exception e) {
			return new Feedback(EStatus.FAIL, e.getMessage());
		}
		
		return Feedback.yaki();
	}

	@Override
	public IGuest cloneGuest() {
		// The clone copies to and into but starts with saveHtml false; debug is shared through the
		// static field.
		Screenshot clone = new Screenshot();
		clone.into = into;
		clone.to = to;
		return clone;
	}
	
	/**
	 * Clamps the rectangle to the image: x=-10, y=5, width=100, height=50 on an 80x40 image gives
	 * x=0, y=5, w=min(90,80)-0=80, h=min(55,40)-5=35. A rectangle wholly outside yields w or h of
	 * zero or less, which getSubimage rejects.
	 */
	private void crop(String fullpath, Rectangle rect) throws IOException {
		File imageFile = new File(fullpath);
		BufferedImage img = ImageIO.read(imageFile);
		
		int x = Math.max(0, rect.x);
		int y = Math.max(0, rect.y);
		
		int w = Math.min(rect.x + rect.width, img.getWidth()) - x;
		int h = Math.min(rect.y + rect.height, img.getHeight()) - y;
		
		BufferedImage crop = img.getSubimage(x, y, w, h);
		
		ImageIO.write(crop, "png", new File(fullpath));
	}
	
	private void highlight(Graphics2D graph, String[] elements) throws IOException, StaleElementException
	{
		for(String element:elements)
		{
			// Only the first match is outlined and a null entry is skipped; an empty result would
			// make get(0) throw, ending have with FAIL.
			ICoreWebElement ele = myTable.getMyWebDriver().find(element).get(0);
			if(ele != null) {
				Rectangle rect = WebUtils.getWebRectangle(ele);
				highlight(graph, rect);
			}
		}
		
	}
	
	private void highlight(Graphics2D graph, Rectangle rect) throws IOException
	{
		// Draws 3 pixels outside each side: (10, 20, 100, 30) becomes (7, 17, 106, 36).
		graph.draw(new Rectangle(rect.x - 3, rect.y - 3, rect.width + 6, rect.height + 6));
	}

	@Override
	public String[] getFlavors() {
		return new String[]{SCREENSHOT_KEY};
	}

}

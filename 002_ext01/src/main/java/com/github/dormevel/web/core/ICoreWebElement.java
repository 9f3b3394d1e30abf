package com.github.dormevel.web.core;

import java.awt.Rectangle;

/**
 * An element of the page. Every call throws StaleElementException once the page has dropped it.
 */
public interface ICoreWebElement {

	boolean isDisplayed();

	void click();

	void clear();

	void sendKeys(String keys);

	String getAttribute(String name);

	String getText();

	/**
	 * Its place and size on the page.
	 */
	Rectangle getRectangle();
}

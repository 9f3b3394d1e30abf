/*
 * Adapts a Selenium element to ICoreWebElement. Each interface method runs its Selenium call
 * inside unstale, which empties the owning core driver's cache before throwing
 * StaleElementException. wrap builds these adapters for search results, and equality follows the
 * wrapped Selenium element, so results of two searches can be compared.
 */
package com.github.dormevel.web.core;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;

/**
 * Wraps a Selenium WebElement and turns its StaleElementReferenceException into
 * StaleElementException, clearing the driver's buffer so that a retry finds the element afresh.
 */
public class CoreWebElement implements ICoreWebElement {
	private final WebElement webElement;
	/**
	 * Package-visible so CoreUiSelect can wrap its options with the same driver.
	 */
	final CoreWebDriver coreWebDriver;

	public CoreWebElement(WebElement webElement, CoreWebDriver coreWebDriver) {
		this.webElement = webElement;
		this.coreWebDriver = coreWebDriver;
	}

	public WebElement getWebElement() {
		return webElement;
	}

	<T> T unstale(Supplier<T> action) {
		try {
			return action.get();
		} catch (StaleElementReferenceException e) {
			coreWebDriver.clearBuffer();
			throw new StaleElementException(e.getMessage());
		}
	}

	/**
	 * Keeps the order and size of the Selenium list, with one adapter per element.
	 */
	static List<ICoreWebElement> wrap(List<WebElement> webElements, CoreWebDriver coreWebDriver) {
		List<ICoreWebElement> elements = new ArrayList<ICoreWebElement>(webElements.size());
		for (WebElement webElement : webElements) {
			elements.add(new CoreWebElement(webElement, coreWebDriver));
		}
		return elements;
	}

	/** The same page element, as found again by another search. */
	@Override
	public boolean equals(Object other) {
		return other instanceof CoreWebElement && webElement.equals(((CoreWebElement) other).webElement);
	}

	@Override
	public int hashCode() {
		// Agrees with equals, since both delegate to the wrapped element.
		return webElement.hashCode();
	}

	@Override
	public boolean isDisplayed() {
		return unstale(() -> webElement.isDisplayed());
	}

	@Override
	public void click() {
		unstale(() -> {
			webElement.click();
			return null;
		});
	}

	@Override
	public void clear() {
		unstale(() -> {
			webElement.clear();
			return null;
		});
	}

	@Override
	public void sendKeys(String keys) {
		unstale(() -> {
			webElement.sendKeys(keys);
			return null;
		});
	}

	@Override
	public String getAttribute(String name) {
		return unstale(() -> webElement.getAttribute(name));
	}

	@Override
	public String getText() {
		return unstale(() -> webElement.getText());
	}

	@Override
	public Rectangle getRectangle() {
		org.openqa.selenium.Rectangle rect = unstale(() -> webElement.getRect());
		// Converts to java.awt.Rectangle so that WebUtils can grow and union it; x and y are the
		// top-left corner.
		return new Rectangle(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
	}
}

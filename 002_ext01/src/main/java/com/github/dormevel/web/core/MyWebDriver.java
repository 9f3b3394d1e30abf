package com.github.dormevel.web.core;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.InvalidSelectorException;

/**
 * Finds elements by an identifier that may be an id, a name, a link text, a partial link text, a
 * tag name or an XPath.
 */
public class MyWebDriver {
	private final CoreWebDriver coreWebDriver;

	public MyWebDriver(CoreWebDriver coreWebDriver) {
		this.coreWebDriver = coreWebDriver;
	}

	public CoreWebDriver getCoreWebDriver() {
		return coreWebDriver;
	}

	public String getPageSource() {
		return coreWebDriver.getWebDriver().getPageSource();
	}

	/**
	 * The elements of the first way that finds any; none gives a list holding one null. The result
	 * stays in the core driver's buffer until clearBuffer.
	 */
	public List<ICoreWebElement> find(String identifier) {
		List<ICoreWebElement> elements = coreWebDriver.getBuffered(identifier);
		if (elements == null) {
			elements = search(identifier);
			coreWebDriver.putBuffered(identifier, elements);
		}
		return elements;
	}

	private List<ICoreWebElement> search(String identifier) {
		By[] ways = {By.id(identifier), By.name(identifier), By.linkText(identifier),
				By.partialLinkText(identifier), By.tagName(identifier), By.xpath(identifier)};
		for (By way : ways) {
			try {
				List<ICoreWebElement> elements = coreWebDriver.findElements(way);
				if (!elements.isEmpty()) {
					return elements;
				}
			} catch (InvalidSelectorException e) {
				// not a valid identifier for this way, e.g. a bad XPath
			}
		}
		List<ICoreWebElement> none = new ArrayList<ICoreWebElement>(1);
		none.add(null);
		return none;
	}
}

/*
 * Adapts an element to ICoreUiSelect by building Selenium's Select once, in the constructor, and
 * running each later call through the element's unstale, so a dropped element surfaces as
 * StaleElementException.
 */
package com.github.dormevel.web.core;

import java.util.List;

import org.openqa.selenium.support.ui.Select;

/**
 * Wraps Selenium's Select, which throws for an element that is not a select.
 */
public class CoreUiSelect implements ICoreUiSelect {
	private final CoreWebElement element;
	private final Select select;

	public CoreUiSelect(CoreWebElement element) {
		this.element = element;
		select = element.unstale(() -> new Select(element.getWebElement()));
	}

	@Override
	public List<ICoreWebElement> getOptions() {
		// Options are wrapped with the select's own core driver, so their staleness clears that
		// same driver's buffer.
		return element.unstale(() -> CoreWebElement.wrap(select.getOptions(), element.coreWebDriver));
	}

	@Override
	public void selectByValue(String value) {
		element.unstale(() -> {
			select.selectByValue(value);
			return null;
		});
	}
}

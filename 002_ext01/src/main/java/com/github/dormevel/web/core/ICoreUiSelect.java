/*
 * Select operations: listing the options and choosing one by its value attribute.
 */
package com.github.dormevel.web.core;

import java.util.List;

public interface ICoreUiSelect {

	List<ICoreWebElement> getOptions();

	void selectByValue(String value);
}

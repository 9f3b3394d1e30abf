/*
 * Adds to ITable what this package's guests call on: the MyWebDriver they work through, replacing
 * it from an option map, and window size and rectangle control.
 */
package com.github.dormevel.potluck.ext01;

import com.github.dormevel.common.NGException;
import com.github.dormevel.potluck.ITable;
import com.github.dormevel.web.core.MyWebDriver;

import java.awt.Rectangle;
import java.util.Map;

public interface IWebDriverTable extends ITable {
	
	public void replaceDriver(Map<String, Object> options) throws NGException;
	
	public MyWebDriver getMyWebDriver();
	
	public void maxSize();
	
	public Rectangle getRectangle();
	
	public void setRectangle(Rectangle rect) throws NGException;
}

package com.github.dormevel.potluck;

import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

import java.util.List;

/**
 * A step set: its name, its lines (the stepSet header first) and its parameters' defaults.
 */
public class SetMenu {

	private String name = null;
	private ISupply menu = null;
	private String[][] defaults = new String[0][];

	public void setName(String name) {
		this.name = name;
	}

	public void setMenu(ISupply menu) {
		this.menu = menu;
	}

	/**
	 * A copy, header included.
	 */
	public ISupply getMenu() {
		return menu.clone();
	}

	/**
	 * {name, value} pairs in declaration order.
	 */
	public String[][] getDefaults() {
		return defaults;
	}

	public void setEmptyDefaults(List<String> names) {
		defaults = new String[names.size()][];
		for (int i = 0; i < names.size(); i++) {
			defaults[i] = new String[] { names.get(i), "" };
		}
	}

	/**
	 * Each remaining key of the header and its value.
	 */
	public void setDefaults(IDish headerDish) {
		defaults = new String[headerDish.size()][];
		int i = 0;
		for (String key : headerDish.getElementKeySet()) {
			defaults[i++] = new String[] { key, headerDish.getStringElement(key) };
		}
	}
}

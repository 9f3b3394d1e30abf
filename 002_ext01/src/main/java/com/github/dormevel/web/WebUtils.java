package com.github.dormevel.web;

import com.github.dormevel.web.core.ICoreWebElement;
import com.github.dormevel.web.core.MyWebDriver;

import java.awt.Rectangle;

public final class WebUtils {
	private static final String ELEMENT_SEPARATOR = "\\^";
	private static final String NUMBER_SEPARATOR = ":";

	private WebUtils() {
	}

	public static Rectangle getWebRectangle(ICoreWebElement element) {
		return element.getRectangle();
	}

	/**
	 * "x1:y1:x2:y2" is that rectangle, corner to corner. "x1:y1:x2:y2^element^..." grows each
	 * element's rectangle by x1 left, y1 up, x2 right, y2 down (empty numbers: not grown) and gives
	 * the smallest rectangle holding them all. Null for a bad spec or an element not found.
	 */
	public static Rectangle toRectangle(MyWebDriver driver, String spec) {
		String[] parts = spec.trim().split(ELEMENT_SEPARATOR);
		try {
			if (parts.length == 1) {
				int[] n = toNumbers(parts[0]);
				Rectangle rect = new Rectangle(n[0], n[1], 0, 0);
				rect.add(n[2], n[3]);
				return rect;
			}
			if (parts.length % 2 != 0) {
				return null;
			}
			Rectangle union = null;
			for (int i = 0; i < parts.length; i += 2) {
				String identifier = parts[i + 1].trim();
				if (identifier.isEmpty()) {
					return null;
				}
				ICoreWebElement element = driver.find(identifier).get(0);
				if (element == null) {
					return null;
				}
				int[] n = parts[i].trim().isEmpty() ? new int[4] : toNumbers(parts[i]);
				Rectangle r = getWebRectangle(element);
				Rectangle grown = new Rectangle(r.x - n[0], r.y - n[1], r.width + n[0] + n[2], r.height + n[1] + n[3]);
				union = union == null ? grown : union.union(grown);
			}
			return union;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int[] toNumbers(String text) {
		String[] parts = text.split(NUMBER_SEPARATOR);
		if (parts.length != 4) {
			throw new NumberFormatException("Not x1:y1:x2:y2: " + text);
		}
		int[] numbers = new int[4];
		for (int i = 0; i < 4; i++) {
			numbers[i] = Integer.parseInt(parts[i].trim());
		}
		return numbers;
	}
}

/*
 * Hands out one shared WebFactory through web(); its createUiSelect turns an element into a select
 * wrapper by casting it to the core element class.
 */
package com.github.dormevel.web;

import com.github.dormevel.web.core.CoreUiSelect;
import com.github.dormevel.web.core.CoreWebElement;
import com.github.dormevel.web.core.ICoreUiSelect;
import com.github.dormevel.web.core.ICoreWebElement;

public final class Factories {
	private static final WebFactory WEB = new WebFactory();

	private Factories() {
	}

	public static WebFactory web() {
		return WEB;
	}

	public static final class WebFactory {

		private WebFactory() {
		}

		/**
		 * Throws for an element that is not a select.
		 */
		public ICoreUiSelect createUiSelect(ICoreWebElement element) {
			// The cast throws ClassCastException for any ICoreWebElement that is not a
			// CoreWebElement.
			return new CoreUiSelect((CoreWebElement) element);
		}
	}
}

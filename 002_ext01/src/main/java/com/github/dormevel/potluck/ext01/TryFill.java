/*
 * Handles fill: each dish key is an identifier and its value the text to enter, taken in the key
 * set's iteration order. The identifier must match exactly one element, which is cleared and typed
 * into; if that throws anything but a stale-element error, the element is treated as a select and
 * an option is chosen instead. The first field that fails ends the call with FAIL, leaving earlier
 * fields as filled, and a stale element anywhere gives STALE_ELEMENT.
 */
package com.github.dormevel.potluck.ext01;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.Feedback.EStatus;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.potluck.AbstractSimpleGuest;
import com.github.dormevel.web.Factories;
import com.github.dormevel.web.core.ICoreUiSelect;
import com.github.dormevel.web.core.ICoreWebElement;
import com.github.dormevel.web.core.StaleElementException;

import java.util.Iterator;
import java.util.List;

public class TryFill extends AbstractSimpleGuest<IWebDriverTable> {
	
	private static final String FILL_KEY = "fill";

	@Override
	public String help(String flavor) {
		String help = "";
		if(flavor.equals(FILL_KEY)) {
			help += "  " + FILL_KEY + " identifier1=value1 identifier2=value2 ...;\r\n";
		}

		return help;
	}

	@Override
	public Feedback have(IDish dish) {
		try {
			String cmd = dish.getFlavor().getFlavorName();
			if(cmd.equals(FILL_KEY)) {
				Iterator<String> keyIterator = dish.getElementKeySet().iterator();
				fields: while(keyIterator.hasNext())
				{
					String identifier = keyIterator.next();
					// The key is resolved through dynamic for the search, but the raw key is used
					// to read its value.
					List<ICoreWebElement> els = myTable.getMyWebDriver().find(dynamic(identifier));
					// Zero or several matches both count as failure.
					ICoreWebElement el = els.size() == 1 ? els.get(0) : null;
					String partialValue = dynamic(dish.getStringElement(identifier));
					if(el == null || partialValue == null) {
						return new Feedback(EStatus.FAIL, identifier + " is ambiguous or not found.");
					}
					
					try
					{
						el.clear();
						el.sendKeys(partialValue);
					}
					catch(StaleElementException e)
					{
						throw e;
					}
					catch(Exception e1)
					{
						// continue if it's a select type
						try {
							// Six passes run in order, and the first hit selects by value and
							// moves to the next key: value equals, text equals, value contains,
							// text contains, value regex, text regex. With options (value 10, text
							// Ten) and (value 1, text One), partialValue 1 picks 1 in the first
							// pass though 10 also contains it.
							ICoreUiSelect select = Factories.web().createUiSelect(el);
							List<ICoreWebElement> options = select.getOptions();
							for(ICoreWebElement option:options)
							{
								String value = option.getAttribute("value");
								if(value.equals(partialValue))
								{
									select.selectByValue(value);
									// Goes on with the keys after the select field.
									continue fields;
								}
							}
							
							for(ICoreWebElement option:options)
							{
								String value = option.getAttribute("value");
								String text = option.getText();
								if(text.equals(partialValue))
								{
									select.selectByValue(value);
									continue fields;
								}
							}
							
							for(ICoreWebElement option:options)
							{
								String value = option.getAttribute("value");
								if(value.contains(partialValue))
								{
									select.selectByValue(value);
									continue fields;
								}
							}
							
							for(ICoreWebElement option:options)
							{
								String value = option.getAttribute("value");
								String text = option.getText();
								if(text.contains(partialValue))
								{
									select.selectByValue(value);
									continue fields;
								}
							}
							
							for(ICoreWebElement option:options)
							{
								String value = option.getAttribute("value");
								// matches needs the whole string to fit the pattern, so characters
								// such as . or * in the value act as regex; an invalid pattern
								// throws and ends in Fail to fill.
								if(value.matches(partialValue))
								{
									select.selectByValue(value);
									continue fields;
								}
							}
							
							for(ICoreWebElement option:options)
							{
								String value = option.getAttribute("value");
								String text = option.getText();
								if(text.matches(partialValue))
								{
									select.selectByValue(value);
									continue fields;
								}
							}
							
							return new Feedback(EStatus.FAIL, "No such option: " + partialValue);
						}
						catch(StaleElementException e)
						{
							// Rethrown so the outer catch reports STALE_ELEMENT instead of Fail to
							// fill.
							throw e;
						}
						catch(Exception e2)
						{
							return new Feedback(EStatus.FAIL, "Fail to fill: " + partialValue);
						}
					}
				}
				
				// Reached only when every field is filled.
				return Feedback.yami();
			}
		} catch (StaleElementException e) {
			return new Feedback(EStatus.STALE_ELEMENT, e.getMessage());
		}
		catch (Exception e) {
			return new Feedback(EStatus.FAIL, e.getMessage());
		}

		return Feedback.yaki();
	}

	@Override
	public String[] getFlavors() {
		return new String[]{FILL_KEY};
	}

}

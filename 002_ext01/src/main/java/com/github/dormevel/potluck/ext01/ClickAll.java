package com.github.dormevel.potluck.ext01;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.Feedback.EStatus;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.potluck.AbstractSimpleGuest;
import com.github.dormevel.web.core.ICoreWebElement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Clicks every displayed element that matches the identifier, each once. It then searches again
 * and repeats until the search finds nothing or no element that is not clicked yet.
 */
public class ClickAll extends AbstractSimpleGuest<IWebDriverTable> {
	private static final String IDENTIFIER_KEY = "identifier";
	
	private static final String CLICK_ALL = "clickAll";
	
	@Override
	public String help(String flavor) {
		String help = "";
		if(flavor.equals(CLICK_ALL)) {
			help += "  clickAll identifier=id/name/link/partial link/tag/xpath;\r\n";
		}
		
		return help;
	}

	@Override
	public Feedback have(IDish dish) {
		try {
			String cmd = dish.getFlavor().getFlavorName();
			if(cmd.equals(CLICK_ALL)) {
				String identifier = dynamic(dish.getStringElement(IDENTIFIER_KEY, "main"));
				if(identifier == null || identifier.isEmpty()) {
					return new Feedback(EStatus.FAIL, "No identifier specified.");
				}
				
				List<ICoreWebElement> els = myTable.getMyWebDriver().find(identifier);
				Set<ICoreWebElement> clicked = new HashSet<ICoreWebElement>();
				// Ends when find returns null, an empty list, or a list holding a single null
				// entry, or when a pass clicks no new element; each pass searches afresh.
				while(null != els)
				{
					if(els.size() > 0) {
						if(1 == els.size() && null == els.get(0))
						{
							break;
						}
					}
					else {
						break;
					}
					int clickedBefore = clicked.size();
					for(ICoreWebElement el: els)
					{
						try
						{
							// A failure while checking or clicking one element is swallowed, so
							// the remaining elements are still tried.
							if(el.isDisplayed() && clicked.add(el)) {
								try {
									el.click();
								}
								catch(Exception e)
								{
									// scroll the page back to the top left corner
									myTable.getMyWebDriver().getCoreWebDriver().executeScript("window.scrollTo(0, 0)");
								}
							}
						}
						catch(Exception e)
						{
							// ignore
						}
					}
					if(clicked.size() == clickedBefore) {
						break;
					}
					
					myTable.getMyWebDriver().getCoreWebDriver().clearBuffer();
					
					els = myTable.getMyWebDriver().find(identifier);
				}
				
				return Feedback.yami();
			}
		} catch (NullPointerException e) {
			return new Feedback(EStatus.FAIL, "Invalid identifier.");
		} catch (Exception e) {
			return new Feedback(EStatus.FAIL, e.getMessage());
		}

		// Reached only when the flavor is not clickAll.
		return Feedback.yaki();
	}

	@Override
	public String[] getFlavors() {
		return new String[]{CLICK_ALL};
	}

}

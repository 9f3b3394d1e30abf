/*
 * Runs list commands on lists kept as List<Object> values in the table's environment, under the
 * name given in the main element. Adding commands create and register the list when it is absent;
 * the read commands write their answers back into the environment as strings under the into
 * variable. Every exception inside have is caught and returned as a FAIL feedback carrying the
 * exception message.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.MyEnvironment;
import com.github.dormevel.common.MyEscaper;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.SyntaxSimple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class GuestList extends AbstractSimpleGuest {

	private static final String KEYWORD_ADD_TO_LIST = "addToList";
	private static final String KEYWORD_ADD_TO_LIST_FROM_FILE = "addToListFromFile";
	private static final String KEYWORD_CLEAR_LIST = "clearList";
	private static final String KEYWORD_COUNT_LIST = "countList";
	private static final String KEYWORD_GET_LIST_ITEM = "getListItem";
	private static final String KEYWORD_INDEX_OF = "indexOf";
	private static final String KEYWORD_REMOVE_LIST_ITEM = "removeListItem";

	/**
	 * Splitter used when none is given, so "items=a:b:c" becomes a, b and c.
	 */
	private static final String DEFAULT_SPLITTER = ":";

	private static final String ITEMS_KEY = "items";
	private static final String ITEM_KEY = "item";
	private static final String INTO_KEY = "into";
	private static final String INDEX_KEY = "index";
	private static final String SPLITTER_KEY = "splitter";
	private static final String NO_DUPLICATE_KEY = "noDuplicate";
	private static final String MAX_KEY = "max";

	@Override
	public String help(String flavor) {
		String help = "";
		if (flavor.equals(KEYWORD_ADD_TO_LIST)) {
			help += "  " + KEYWORD_ADD_TO_LIST + " yourListName " + ITEMS_KEY + "=itemsWithSplitter " + SPLITTER_KEY
					+ "=yourSplitter " + NO_DUPLICATE_KEY + "=[False]|True " + MAX_KEY + "=maxNumberOfItems" + ";\r\n";
			help += "  " + KEYWORD_ADD_TO_LIST + " yourListName " + ITEMS_KEY + "=item1" + DEFAULT_SPLITTER + "item2"
					+ DEFAULT_SPLITTER + "... " + MAX_KEY + "=maxNumberOfItems" + ";\r\n";
		}
		if (flavor.equals(KEYWORD_ADD_TO_LIST_FROM_FILE)) {
			help += "  " + KEYWORD_ADD_TO_LIST_FROM_FILE + " yourListName " + ITEMS_KEY + "=yourFileName " + SPLITTER_KEY
					+ "=yourSplitter " + NO_DUPLICATE_KEY + "=[False]|True " + MAX_KEY + "=maxNumberOfItems" + ";\r\n";
		}
		if (flavor.equals(KEYWORD_CLEAR_LIST)) {
			help += "  " + KEYWORD_CLEAR_LIST + " yourListName" + ";\r\n";
		}
		if (flavor.equals(KEYWORD_COUNT_LIST)) {
			help += "  " + KEYWORD_COUNT_LIST + " yourListName " + INTO_KEY + "=yourVariableName;\r\n";
		}
		if (flavor.equals(KEYWORD_GET_LIST_ITEM)) {
			help += "  " + KEYWORD_GET_LIST_ITEM + " yourListName " + INDEX_KEY + "=indexOfItem(start from 0) "
					+ INTO_KEY + "=yourVariableName;\r\n";
		}
		if (flavor.equals(KEYWORD_INDEX_OF)) {
			help += "  " + KEYWORD_INDEX_OF + " yourListName " + ITEM_KEY + "=lookupItem " + INTO_KEY
					+ "=yourVariableName (start from 0, -1 when not found);\r\n";
		}
		if (flavor.equals(KEYWORD_REMOVE_LIST_ITEM)) {
			help += "  " + KEYWORD_REMOVE_LIST_ITEM + " yourListName " + INDEX_KEY + "=indexOfItem(start from 0) "
					+ INTO_KEY + "=yourVariableName;\r\n";
		}

		return help;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Feedback have(IDish dish) {
		try {
			String flavor = dish.getFlavor().getFlavorName();
			String listName = dynamic(dish.getStringElement("main"));
			if (listName == null) {
				return new Feedback(Feedback.EStatus.FAIL, "List name not specified.");
			}

			MyEnvironment myEnvironment = myTable.getMyEnvironment();
			// Whatever is stored under the name is cast to a List without a check; a non-list
			// value throws ClassCastException, which becomes a FAIL.
			List<Object> list = (List<Object>) myEnvironment.get(listName);

			if (flavor.equals(KEYWORD_ADD_TO_LIST)) {
				if (list == null) {
					// The new list is stored in the environment before items are added, so the
					// items added next are kept under that name.
					list = new ArrayList<Object>();
					myEnvironment.put(listName, list);
				}

				String sItems = dynamic(dish.getStringElement(ITEMS_KEY));
				String splitter = dynamic(dish.getStringElement(SPLITTER_KEY));
				if (splitter == null || splitter.isEmpty()) {
					splitter = DEFAULT_SPLITTER;
				}
				boolean noDuplicate = getKeyNoDuplicate(dish);
				String sMax = dynamic(dish.getStringElement(MAX_KEY));

				// Items are split on the splitter, with text inside double quotes treated as one
				// part; an empty max value gives Integer.MAX_VALUE as the limit.
				List<String> items = SyntaxSimple.splitWithQuotedString(sItems, "\"",
						new String[] { splitter }, sMax.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(sMax), true,
						null);
				addToList(list, noDuplicate, items);
			}
			if (flavor.equals(KEYWORD_ADD_TO_LIST_FROM_FILE)) {
				if (list == null) {
					list = new ArrayList<Object>();
					myEnvironment.put(listName, list);
				}

				String fullPath = dynamic(dish.getStringElement(ITEMS_KEY));
				// The whole file is read as UTF-8 and then split the same way as inline items.
				String sItems = FileUtils.readFileToString(new File(fullPath), "utf-8");
				String splitter = dynamic(dish.getStringElement(SPLITTER_KEY));
				splitter = MyEscaper.unescape(splitter);
				if (splitter == null) {
					splitter = DEFAULT_SPLITTER;
				}
				boolean noDuplicate = getKeyNoDuplicate(dish);
				// When no max element is present the limit passed to the splitter is 0.
				String sMax = dish.containsElement(MAX_KEY) ? dynamic(dish.getStringElement(MAX_KEY)) : "0";

				List<String> items = SyntaxSimple.splitWithQuotedString(sItems, "\"",
						new String[] { splitter }, Integer.parseInt(sMax), true, null);
				// The loop walks backwards so that removing an entry does not shift entries not
				// yet checked; null, blank and "//"-prefixed entries are dropped, so files can
				// hold comment lines.
				for (int i = items.size() - 1; i >= 0; i--) {
					if (items.get(i) == null || items.get(i).trim().isEmpty() || items.get(i).trim().startsWith("//")) {
						items.remove(i);
					}
				}

				addToList(list, noDuplicate, items);
			}
			if (flavor.equals(KEYWORD_CLEAR_LIST)) {
				// Clearing a list that does not exist is reported as yami with a message, not as a
				// failure.
				if (list == null) {
					return new Feedback(Feedback.EStatus.YAMI, "Undefined list: " + listName);
				}
				list.clear();
			}
			if (flavor.equals(KEYWORD_COUNT_LIST)) {
				String into = dynamic(dish.getStringElement(INTO_KEY));
				if (into == null) {
					return new Feedback(Feedback.EStatus.FAIL, "Missing parameter: into");
				}

				// A missing list counts as "0", so scripts can count before the first add.
				if (list == null) {
					myEnvironment.put(into, "0");
				} else {
					myEnvironment.put(into, "" + list.size());
				}
			}
			if (flavor.equals(KEYWORD_GET_LIST_ITEM)) {
				String sIndex = dynamic(dish.getStringElement(INDEX_KEY));
				if (sIndex == null) {
					return new Feedback(Feedback.EStatus.FAIL, "Missing parameter: " + INDEX_KEY);
				}
				String into = dynamic(dish.getStringElement(INTO_KEY));
				if (into == null) {
					return new Feedback(Feedback.EStatus.FAIL, "Missing parameter: " + INTO_KEY);
				}

				if (list == null) {
					myEnvironment.put(into, "");
				} else {
					// The index is parsed as an int; an index that is not a number or is out of
					// range throws, and the catch turns that into FAIL.
					myEnvironment.put(into, list.get(Integer.parseInt(sIndex)));
				}
			}
			if (flavor.equals(KEYWORD_INDEX_OF)) {
				String item = dynamic(dish.getStringElement(ITEM_KEY));
				if (item == null) {
					return new Feedback(Feedback.EStatus.FAIL, "Missing parameter: " + ITEM_KEY);
				}
				String into = dynamic(dish.getStringElement(INTO_KEY));
				if (into == null) {
					return new Feedback(Feedback.EStatus.FAIL, "Missing parameter: " + INTO_KEY);
				}

				if (list == null) {
					myEnvironment.put(into, "");
				} else {
					// indexOf compares with equals against the string item, giving "-1" when it is
					// absent; for a missing list the variable is set to "".
					myEnvironment.put(into, "" + list.indexOf(item));
				}
			}
			if (flavor.equals(KEYWORD_REMOVE_LIST_ITEM)) {
				String sIndex = dynamic(dish.getStringElement(INDEX_KEY));
				if (sIndex == null) {
					return new Feedback(Feedback.EStatus.FAIL, "Missing parameter: " + INDEX_KEY);
				}
				String into = dynamic(dish.getStringElement(INTO_KEY));

				if (list == null) {
					myEnvironment.put(into, "");
				} else {
					if (into == null || into.isEmpty()) {
						// Integer.parseInt gives an int, so this is remove(int index), not
						// remove(Object).
						list.remove(Integer.parseInt(sIndex));
					} else {
						myEnvironment.put(into, list.remove(Integer.parseInt(sIndex)));
					}
				}
			}

			return Feedback.yami();
		} catch (Exception e) {
			return new Feedback(Feedback.EStatus.FAIL, e.getMessage());
		}
	}

	/**
	 * With noDuplicate the list is checked again for each item, so duplicates within the same
	 * batch are skipped too: list [a] plus items [a,b,b] gives [a,b], while without noDuplicate
	 * the result is [a,a,b,b].
	 */
	private void addToList(List<Object> list, boolean noDuplicate, List<String> items) {
		if (noDuplicate) {
			for (String item : items) {
				if (!list.contains(item)) {
					list.add(item);
				}
			}
		} else {
			list.addAll(items);
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case; any other non-blank text, or a
	 * blank value, gives false.
	 */
	private boolean getKeyNoDuplicate(IDish dish) {
		boolean noDuplicate = false;
		String sNoDuplicate = dynamic(dish.getStringElement(NO_DUPLICATE_KEY)).trim();
		if (!sNoDuplicate.isEmpty()) {
			noDuplicate = Boolean.parseBoolean(sNoDuplicate);
		}
		return noDuplicate;
	}

	@Override
	public String[] getFlavors() {
		return new String[] { KEYWORD_ADD_TO_LIST, KEYWORD_ADD_TO_LIST_FROM_FILE, KEYWORD_CLEAR_LIST,
				KEYWORD_COUNT_LIST, KEYWORD_GET_LIST_ITEM, KEYWORD_INDEX_OF, KEYWORD_REMOVE_LIST_ITEM };
	}

}

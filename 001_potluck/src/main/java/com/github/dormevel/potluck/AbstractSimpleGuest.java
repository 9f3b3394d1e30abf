/*
 * Serves dishes for guests in three steps: doWhen conditions decide whether a dish runs, then at
 * most one kind of repeat (repeatWhen, repeatEach or repeatFor) turns it into extra supply lines,
 * and those lines are cut into the table's queue between continue and break skip marks. Subclasses
 * implement only have, which does the real work. The table given to setMyTable supplies variables,
 * text expansion, host templates and the queue, so it must be set before serve runs. Conditions
 * are VAR:EXPRESSION:'INPUT' strings checked against table variables.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.MyEnvironment;
import com.github.dormevel.common.MyEscaper;
import com.github.dormevel.common.StringTools;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;
import com.github.dormevel.dish_parser.SyntaxSimple;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public abstract class AbstractSimpleGuest<T extends ITable> implements
		IGuest<T> {
	/**
	 * Null until setMyTable is called; serve and the supply helpers below dereference it.
	 */
	protected T myTable = null;

	@Override
	public void setMyTable(T myTable) {
		this.myTable = myTable;
		// Passing null only drops the link, and registration happens only for a real table.
		if(null != myTable) {
			myTable.register(this);
		}
	}

	@Override
	public IDish selfCook(ISupply supply) throws BadSmellException {
		return SimpleDish.cook(supply);
	}

	@Override
	public String help(String flavor) {
		return "Pending...";
	}

	@Override
	public void leave() {
	}

	@Override
	public Feedback serve(IDish dish) {
		// Starts as success, and only the branches below replace it, so a dish skipped by a false
		// doWhen still returns this value.
		Feedback feedback = Feedback.yami();
		// 确定do标签的情况
		try {
			boolean evaluateDoWhen = true;
			Set<String> doWhenKeySet = dish.getElementKeySet("doWhen");
			// The doWhen conditions are ANDed. Once one is false, the rest are no longer
			// evaluated, but every key is still removed so none reaches have or the repeated line.
			for (String key : doWhenKeySet) {
				String sDoWhen = dynamic(
						dish.getStringElement(key)).trim();
				if (evaluateDoWhen && !evaluateWhen(sDoWhen, key)) {
					evaluateDoWhen = false;
				}
				dish.removeElement(key);
			}
			if (evaluateDoWhen) {
				Set<String> repeatWhenKeySet = dish.getElementKeySet("repeatWhen");
				int repeatWhenCount = repeatWhenKeySet.size();
				Set<String> repeatEachKeySet = dish.getElementKeySet("repeatEach");
				int repeatEachCount = repeatEachKeySet.size();
				Set<String> repeatForKeySet = dish.getElementKeySet("repeatFor");
				int repeatForCount = repeatForKeySet.size();
				String sRepeatDelayInMilliseconds = dish.getStringElement("repeatDelayInMilliseconds");
				// Removed before the dish text is reused, so the queued copies carry no repeat
				// delay of their own.
				dish.removeElement("repeatDelayInMilliseconds");
				int repeatDelayInMilliseconds = StringTools.parsePositiveInteger(sRepeatDelayInMilliseconds);
				ISupply delaySupply = getDelaySupply(repeatDelayInMilliseconds);
				// Counts kinds, not keys. For example, two repeatWhen keys give 1, while one
				// repeatWhen key and one repeatFor key give 2, which is rejected as exclusive.
				int repeatKindCount = ((0 == repeatWhenCount) ? 0 : 1) + ((0 == repeatEachCount) ? 0 : 1) + ((0 == repeatForCount) ? 0 : 1);
				if (0 == repeatKindCount) {
					// 执行此dish
					feedback = have(dish);
				} else if (1 < repeatKindCount) {
					feedback = new Feedback(Feedback.EStatus.FAIL, "Exclusive parameters: " + repeatWhenKeySet + " V.S. " + repeatEachKeySet + "V.S." + repeatForKeySet + ".");
				} else if (0 < repeatWhenCount) {
					// The repeatWhen keys are ANDed and removed in the same way as doWhen.
					boolean evaluateRepeatWhen = true;
					for (String key : repeatWhenKeySet) {
						String sRepeatWhen = dynamic(dish.getStringElement(key)).trim();
						if (evaluateRepeatWhen && !evaluateWhen(sRepeatWhen, key)) {
							evaluateRepeatWhen = false;
						}
						dish.removeElement(key);
					}
					if (evaluateRepeatWhen) {
						// 判断完成repeat标签，执行这个dish
						feedback = have(dish);
						// The pause falls after this pass runs and before the next pass is queued.
						if (0 < repeatDelayInMilliseconds) {
							try {
								Thread.sleep(repeatDelayInMilliseconds);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}
						// 重复这一个dish
						ISupply repeatSupply = dish.getSupply().clone();
						repeatSupply.cutInSupply(getContinueMarkSupply(dish), 0);
						ISupply breakMarkSupply = getBreakMarkSupply(dish);
						// Peeks at the head of a copy of the queue, so the table is not changed.
						// If a break mark is already waiting there, no second one is added, which
						// keeps break marks from piling up over repeated passes.
						ISupply nextSupply = myTable.cloneSupply().getSupply(0);
						if (null != nextSupply && nextSupply.equals(breakMarkSupply)) {
							// do nothing.
						} else {
							repeatSupply.appendSupply(breakMarkSupply);
						}
						// The insert position is offset by the number of lines have reported
						// cutting in, so those lines stay ahead of the repeated dish.
						myTable.cutInSupply(repeatSupply, feedback.getCutInCount() + 1);
					}
				} else if (0 < repeatEachCount) {
					// Only one list can drive the loop, so a second repeatEach key fails.
					if (1 < repeatEachCount) {
						feedback = new Feedback(Feedback.EStatus.FAIL, "Exclusive repeatEach parameters: " + repeatEachKeySet + ".");
					} else {
						String key = repeatEachKeySet.iterator().next();
						String sRepeatEach = dynamic(dish.getStringElement(key)).trim();
						dish.removeElement(key);
						// 执行这个dish。
						Repeat repeatEach = new RepeatEach(sRepeatEach, myTable.getMyEnvironment());
						ISupply repeatSupply = getRepeatSupply(repeatEach, delaySupply, dish);
						// Unlike repeatWhen, this branch never calls have: the dish runs only
						// through the queued copies. An empty list therefore runs it zero times
						// and queues nothing, while a non-empty one records its line count as the
						// cut-in count.
						if (0 < repeatSupply.size()) {
							myTable.cutInSupply(repeatSupply, 0);
							feedback.setCutInCount(repeatSupply.size());
						}
					}
				} else if (0 < repeatForCount) {
					if (1 < repeatForCount) {
						feedback = new Feedback(Feedback.EStatus.FAIL, "Exclusive repeatFor parameters: " + repeatForKeySet + ".");
					} else {
						String key = repeatForKeySet.iterator().next();
						String sRepeatFor = dynamic(dish.getStringElement(key)).trim();
						dish.removeElement(key);
						// 执行这个dish。
						Repeat repeatFor = new RepeatFor(sRepeatFor);
						ISupply repeatSupply = getRepeatSupply(repeatFor, delaySupply, dish);
						if (0 < repeatSupply.size()) {
							myTable.cutInSupply(repeatSupply, 0);
							feedback.setCutInCount(repeatSupply.size());
						}
					}
				}
			}
		} catch (BadSmellException | NumberFormatException | PatternSyntaxException e) {
			feedback = new Feedback(Feedback.EStatus.FAIL, e.getMessage());
		}
		return feedback;
	}
	/**
	 * Holds the loop variable name, which defaults to item, and the values it takes;
	 * getRepeatSupply queues one pass per value.
	 */
	private abstract class Repeat {
		protected String itemVar = "item";
		protected List<String> items = new ArrayList<String>();
		public String getItemVar() {
			return itemVar;
		}
		public List<String> getItems() {
			return items;
		}
	}
	private class RepeatEach extends Repeat {
		public RepeatEach(String sRepeatEach, MyEnvironment env) throws BadSmellException{
			// Splits on ':' outside single quotes and accepts either "list" or "var:list". For
			// "fruit:fruits", the variable is fruit and the values come from the environment entry
			// fruits. An empty variable part keeps item, and three or more parts throw.
			List<String> parts = SyntaxSimple.splitWithQuotedString(sRepeatEach, "'", new String[]{":"}, Integer.MAX_VALUE, true, null);
			int size = parts.size();
			if (1 == size) {
				String listName = parts.get(0).trim();
				setItems(env, listName);
			} else if (2 == size) {
				String testItemVar = parts.get(0).trim();
				if (!testItemVar.isEmpty()) {
					itemVar = testItemVar;
				}
				String listName = parts.get(1).trim();
				setItems(env, listName);
			} else {
				throw new BadSmellException("Too many parameters: " + sRepeatEach);
			}
		}
		private void setItems(MyEnvironment env, String listName) throws BadSmellException{
			try {
				// Any exception from the lookup or the cast to List is reported as a missing list.
				items = (List<String>) env.get(listName);
			} catch (Exception e) {
				throw new BadSmellException("No such List: " + listName);
			}
		}
	}
	private class RepeatFor extends Repeat {
		public RepeatFor(String sRepeatFor) throws BadSmellException {
			// Expects var:from:to:step, with to excluded. For example, "i:0:10:3" yields 0, 3, 6,
			// 9, and from >= to yields no items. A non-numeric part throws NumberFormatException,
			// which serve catches.
			List<String> parts = SyntaxSimple.splitWithQuotedString(sRepeatFor, "'", new String[]{":"}, Integer.MAX_VALUE, true, null);
			int size = parts.size();
			if (4 == size) {
				String testItemVar = parts.get(0).trim();
				if (!testItemVar.isEmpty()) {
					itemVar = testItemVar;
				}
				int from = Integer.parseInt(parts.get(1).trim());
				int to = Integer.parseInt(parts.get(2).trim());
				int step = Integer.parseInt(parts.get(3).trim());
				if (step <= 0) {
					throw new BadSmellException("Invalid RepeatFor parameters: " + sRepeatFor);
				}
				for (int i = from; i < to; i+= step) {
					items.add(i + "");
				}
			} else {
				throw new BadSmellException("Invalid RepeatFor parameters: " + sRepeatFor);
			}
		}
	}
	/**
	 * For each item, appends in order: setting the variable to the item, the dish reparsed from
	 * its text, the delay supply and a continue mark. A single break mark closes the whole run.
	 * Items 0 and 3 give set, dish, wait, continue, set, dish, wait, continue, break. The text is
	 * taken after serve has removed the repeat keys, so copies do not loop again.
	 */
	private ISupply getRepeatSupply(Repeat repeat, ISupply delaySupply,
			IDish dish) {
		String itemVar = repeat.getItemVar();
		List<String> items = repeat.getItems();
		String line = dish.toString();
		ISupply supply = myTable.getMyHost().getTemplateSupply();
		for (String item : items) {
			supply.appendSupply(getSetItemSupply(itemVar, item));
			try {
				supply.appendSupply(myTable.getMyHost().getTemplateSupply(new String[]{line}));
			} catch (BadSmellException e) {
				// ignore here.
			}
			supply.appendSupply(delaySupply);
			supply.appendSupply(getContinueMarkSupply(dish));
		}
		// No items means no lines at all, not even a break mark.
		if (0 < supply.size()) {
			supply.appendSupply(getBreakMarkSupply(dish));
		}
		return supply;
	}
	private ISupply getSetItemSupply(String itemVar, String item) {
		ISupply setItemSupply = myTable.getMyHost().getTemplateSupply();
		GuestSet.makeSetSupply(setItemSupply, itemVar, item);
		return setItemSupply;
	}
	/**
	 * A zero delay gives null instead of a wait supply.
	 */
	private ISupply getDelaySupply(int repeatDelayInMilliseconds) {
		if (0 < repeatDelayInMilliseconds) {
			ISupply supply = myTable.getMyHost().getTemplateSupply();
			GuestWait.makeWaitSupply(supply, repeatDelayInMilliseconds);
			return supply;
		} else {
			return null;
		}
	}
	private ISupply getBreakMarkSupply(IDish dish) {
		String mark = dish.getStringElement("breakMark");
		// An empty breakMark element falls back to the mark name break.
		if (mark.isEmpty()) {
			mark = "break";
		}
		ISupply supply = myTable.getMyHost().getTemplateSupply();
		GuestSkip.makeSkipMarkSupply(supply, mark);
		return supply;
	}
	private ISupply getContinueMarkSupply(IDish dish) {
		String mark = dish.getStringElement("continueMark");
		// An empty continueMark element falls back to the mark name continue.
		if (mark.isEmpty()) {
			mark = "continue";
		}
		ISupply supply = myTable.getMyHost().getTemplateSupply();
		GuestSkip.makeSkipMarkSupply(supply, mark);
		return supply;
	}
	/**
	 * Appends a line that the guest builds itself, so a syntax error is a fault of the program.
	 */
	static void supplyLine(ISupply supply, String line) {
		// Rethrows as IllegalStateException, so callers need not declare BadSmellException.
		try {
			supply.supplySupply(line);
		} catch (BadSmellException e) {
			throw new IllegalStateException(e);
		}
	}
	protected String dynamic(String text) {
		// Expands variable references with the table's rules.
		return myTable.dynamic(text);
	}
	/**
	 *
	 * @param sWhen format will be: VAR:EXPRESSION:'INPUT', where EXPRESSION is
	 *              equals, notEquals, matches or notMatches.
	 * @param nameWhen name of the when clause, used in error messages.
	 * @return evaluation result
	 * @throws BadSmellException if the statement is invalid
	 */
	private boolean evaluateWhen(String sWhen, String nameWhen) throws BadSmellException {
		// determine sWhen
		boolean evaluation = true;
		// A missing or blank condition counts as true.
		if (null == sWhen || sWhen.trim().isEmpty()) {
			// do nothing, using default.
		} else {
			sWhen = sWhen.trim();

			// Splits into at most three parts, so any further ':' stays inside INPUT.
			List<String> parts = SyntaxSimple.splitWithQuotedString(sWhen, "'", new String[]{":"}, 3, true, null);
			if (parts.size() < 2) {
				throw new BadSmellException("invalid " + nameWhen + " statement: " + sWhen + ".");
			} else {
				String varName = parts.get(0).trim();
				varName = dynamic(varName);
				String expression = parts.get(1).trim();
				// INPUT is expanded first and then unescaped. A missing INPUT becomes empty, but
				// each known expression below still demands three parts.
				String inputValue = parts.size() > 2 ? dynamic(parts.get(2)) : "";
				inputValue = MyEscaper.unescape(inputValue);
				
				// If the variable is unset, the name itself is compared, so a literal value can
				// stand in VAR.
				String varValue = myTable.getMyEnvironment().getString(varName);
				if (null == varValue) {
					varValue = varName;
				}
				if (expression.equals("equals")) {
					if (parts.size() != 3) {
						throw new BadSmellException("invalid " + nameWhen + " statement: " + sWhen + ".");
					}
					if (inputValue.equals(varValue)) {
						evaluation = true;
					} else {
						evaluation = false;
					}
				} else if (expression.equals("notEquals")) {
					if (parts.size() != 3) {
						throw new BadSmellException("invalid " + nameWhen + " statement: " + sWhen + ".");
					}
					if (inputValue.equals(varValue)) {
						evaluation = false;
					} else {
						evaluation = true;
					}
				} else if (expression.equals("matches")) {
					if (parts.size() != 3) {
						throw new BadSmellException("invalid " + nameWhen + " statement: " + sWhen + ".");
					}
					// String.matches checks the whole value against the pattern. An invalid
					// pattern throws PatternSyntaxException, which serve catches.
					if (varValue.matches(inputValue)) {
						evaluation = true;
					} else {
						evaluation = false;
					}
				} else if (expression.equals("notMatches")) {
					if (parts.size() != 3) {
						throw new BadSmellException("invalid " + nameWhen + " statement: " + sWhen + ".");
					}
					if (varValue.matches(inputValue)) {
						evaluation = false;
					} else {
						evaluation = true;
					}
				}
			}
		}
		return evaluation;
	}
	/**
	 * Does the real work for one dish. serve reads getCutInCount from the result to place a
	 * repeatWhen pass.
	 */
	protected abstract Feedback have(IDish dish);
	@Override
	public IGuest cloneGuest() {
		return this;
	}

	@Override
	public void receiveBroadCast(BroadCast broadCast) {
	}

}

/*
 * Holds a block of command lines as an ordered list of SupplyLine objects, each carrying its text,
 * flavor and trace stack, plus a poison flag. loadSupply reads one block from a Scanner, splits it
 * into sentences, and returns it. When the first line is a stepSet command, loadSupply instead
 * registers the block with SetMenuManagerSingleton and returns null. Other methods splice in lines
 * from other supplies, cut single lines out as new one-line supplies and rewrite flavor parts in
 * place. They also attach trace stacks and render the block as text or JSON.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.StringTools;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.Flavor;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;
import com.github.dormevel.dish_parser.SupplyLine;
import com.github.dormevel.dish_parser.SyntaxSimple;
import com.github.dormevel.dish_parser.Trace;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import net.minidev.json.JSONObject;

public class SimpleSupply implements ISupply {

	/**
	 * A LinkedList, so cutInSupply can insert lines at any position; getSupplyLines hands out this
	 * same list.
	 */
	private List<SupplyLine> lines = new LinkedList<SupplyLine>();
	private boolean isPoison = false;

	public SimpleSupply()
	{
	}

	public SimpleSupply(String line)
			throws BadSmellException
	{
		lines.add(new SupplyLine(line));
	}

	public SimpleSupply(String[] lines)
			throws BadSmellException
	{
		setLines(lines);
	}

	public SimpleSupply(SupplyLine supplyLine)
	{
		lines.add(supplyLine);
	}

	public SimpleSupply(List<SupplyLine> supplyLines)
	{
		lines.addAll(supplyLines);
	}
	
	// returns null if it is a Step Set command
	public static ISupply loadSupply(Scanner scanner)
										throws BadSmellException {
		ISupply supply = new SimpleSupply();
		String raw = SyntaxSimple.scanBlock(scanner);

		List<String> lines = SyntaxSimple.splitSentences(raw);
		supply.setLines(lines);
		
		ISupply forSetMenu = supply.getSupply(0);
		// getSupply(0) is null for an empty block, which then falls through to the else branch and
		// is returned as is.
		if ((forSetMenu != null) && forSetMenu.getFlavor(0).getFlavorName()
					.equals(SetMenuManagerSingleton.CREATE_SET_MENU)) {
			IDish setDish = SimpleDish.cook(forSetMenu);			
			// The name is checked here and again inside createSetMenu; a stepSet block is taken by
			// the registry and never returned as runnable lines.
			String name = setDish.getStringElement(new String[]{SetMenuManagerSingleton.SET_NAME_KEY, "main"});
			if (name == null || name.trim().isEmpty()) {
				throw new BadSmellException("stepSet: Missing name.");
			}
			SetMenuManagerSingleton.getInstance().createSetMenu(supply);
		} else {
			return supply;
		}
			
		return null;
	}

	@Override
	public List<String> getLines() {
		return SupplyLine.getStringLines(lines);
	}

	@Override
	public String getLine(int index) {
		// The returned text is trimmed of surrounding whitespace.
		return lines.get(index)
					.getLine()
					.trim();
	}

	@Override
	public void setLines(String[] lines) throws BadSmellException {
		setLines(Arrays.asList(lines));
	}

	@Override
	public void setLines(List<String> lines) throws BadSmellException {
		// Replaces all lines; each string is reparsed into a SupplyLine, which is where a
		// BadSmellException can arise.
		this.lines.clear();
		this.lines.addAll(SupplyLine.getSupplyLines(lines));
	}

	@Override
	public Flavor getFlavor(int index) {
		// Any failure, including an out-of-range index, yields null instead of an exception.
		try {
			return lines.get(index).getFlavor();
		}
		catch (Exception e) {
			return null;
		}
	}

	@Override
	public int size() {
		return lines.size();
	}

	public void setPoison(boolean isPoison) {
		this.isPoison = isPoison;
	}

	public boolean isPoison() {
		return this.isPoison;
	}

	@Override
	public boolean isEmpty() {
		return lines.size() == 0;
	}

	@Override
	public void appendSupply(ISupply supply) {
		if ((supply != null) && (supply.size() > 0)) {
			// Adds the other supply's SupplyLine objects themselves, not copies, so both supplies
			// then share them.
			lines.addAll(supply.getSupplyLines());
		}
	}

	@Override
	public void supplySupply(String line)
									throws BadSmellException {
		lines.add(new SupplyLine(line));
	}

	@Override
	public void cutInSupply(ISupply supply, int cutInAt)  {
		// cutInAt counts from 1 and is clamped to the list: with 3 lines, 1 or 0 inserts at the
		// front, 2 inserts after the first line, and 10 appends at the end.
		if ((--cutInAt) < 0) {
			cutInAt = 0;
		}
		if (cutInAt > lines.size()) {
			cutInAt = lines.size();
		}
		lines.addAll(cutInAt, supply.getSupplyLines());
	}
	
	@Override
	public void clear() {
		lines.clear();
	}
	
	public String toString(){
		return this.toString(size());
	}

	@Override
	public String toString(int limit) {
		String str = "{" + "\r\n";
		// Lines are numbered from 1, and at most limit of them are shown.
		for (int i=0; i < size() && i < limit; i++) {
			str += StringTools.padRight(i+1+"", 3, ' ') + "." + lines.get(i).toString() + ";" + "\r\n";
		}
		str += "\r\n" + "}";
		return str;
	}

	@Override
	public ISupply getSupply(int index) {
		if (hasSupply(index)){
			try {
				// Builds a new supply from the line's text alone, so its trace stack is not
				// carried over; an index out of range or a line that fails to parse yields null.
				return new SimpleSupply(lines.get(index).getLine());
			} catch (BadSmellException e) {}
		}
		return null;
	}
	
	public boolean hasSupply(int index) {
		if (lines.isEmpty() || (index < 0 ) || (index >= lines.size())) return false;
		else return true;
	}
		
	@Override
	public ISupply removeSupply(int index) {
		// Unlike getSupply, this keeps the original SupplyLine, stack included, and an
		// out-of-range index throws.
		return new SimpleSupply(lines.remove(index));
	}

	@Override
	public void beDelicious(boolean delicious) throws BadSmellException {
		// Locks the list while each line's delicious marker is set to ! or cleared.
		synchronized (lines) {
			for (SupplyLine line : lines) {
				String stringLine = line.getLine();
				stringLine = SyntaxSimple.replaceFlavor(stringLine, Flavor.FlavorPart.IS_DELICIOUS, (delicious)?"!":"");
				line.setLine(stringLine);
			}
		}
	}

	@Override
	public List<Trace> getStack(int index) {
		return lines.get(index).getStack();
	}

	@Override
	public void addStack(List<Trace> stack) {
		addStack(lines.size(), stack);
	}
	
	@Override
	public List<SupplyLine> getSupplyLines() {
		return this.lines;
	}

	@Override
	public void addStack(int cutInCount, List<Trace> stack) {
		// Adds the stack to the first cutInCount lines, walking from the last of them back to the
		// first; the one-argument form covers all lines.
		for (int i = cutInCount; i > 0; i--) {
			lines.get(i-1).addStack(stack);
		}
	}

	@Override
	public void addStack(String traceString) {
		for (SupplyLine supplyLine : lines) {
			supplyLine.addTrace(new Trace(traceString));
		}
	}

	@Override
	public void replaceFlavor(int index, Flavor.FlavorPart flavorPart, String replacement) throws BadSmellException {
		SupplyLine line = lines.get(index);
		line.replaceFlavor(flavorPart, replacement);
	}

	@Override
	public SimpleSupply clone() {
		// Each line is cloned, so edits to the copy's lines don't reach this supply.
		List<SupplyLine> cloneLines = new LinkedList<SupplyLine>();
		for (SupplyLine oneLine : lines) {
			cloneLines.add(oneLine.clone());
		}
		SimpleSupply newSupply = new SimpleSupply(cloneLines);
		newSupply.isPoison = this.isPoison;
		return newSupply;
	}
	
	@Override
	public boolean equals(Object o) {
		if ((o == null) || (!(o instanceof SimpleSupply))) {
			return false;
		} else {
			SimpleSupply obj = (SimpleSupply) o;
			// Order is ignored: [a, b] equals [b, a] when the lines compare equal by
			// SupplyLine.equals.
			if (this.lines != null && this.lines.size() == obj.lines.size() && this.lines.containsAll(obj.lines)) {//if both are the same size, and contains the same elements
		        return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a JSON array of {line_number, stack, line}, numbering from 1. Any "&" in the line
	 * text is also written as "&amp;".
	 */
	public String toJson() {
		 StringBuilder sb = new StringBuilder();
		 sb.append("[");
		 if (size() > 0) {
			 for (int i=0; i < size(); i++) {
				 sb.append("{");
				 sb.append("\"line_number\":" + (i + 1) +",");
				 SupplyLine line = lines.get(i);
				 String stack = line.getStack().toString();
				 String raw = line.getLine();
				 sb.append("\"stack\":\"" + JSONObject.escape(stack) +"\",");
				 sb.append("\"line\":\"" + JSONObject.escape(raw).replaceAll("&", "&amp;") + "\"");
				 sb.append("},");
			 }
			 // Removes the comma after the last object; this step is skipped when there are no
			 // lines, giving [].
			 sb.deleteCharAt(sb.length() - 1);
		 }
		  
		 sb.append("]");
		  
		 return sb.toString();
	 }
}

/*
 * Holds one command line together with the Flavor parsed from its first token and the traces of
 * where it came from. Any change to the text goes through setLine, so the flavor always matches
 * the text.
 */
package com.github.dormevel.dish_parser;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a supply: its text, its flavor and its trace stack.
 */
public class SupplyLine implements Cloneable {

	private String line;
	private Flavor flavor;
	private List<Trace> stack = new ArrayList<Trace>();

	public SupplyLine(String line) throws BadSmellException {
		setLine(line);
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) throws BadSmellException {
		// The flavor is parsed before either field is assigned, so a bad line throws and leaves
		// both unchanged. "!t:go@2 x=1" gives flavor "!t:go@2"; a blank line gives the empty
		// flavor.
		this.flavor = new Flavor(SyntaxSimple.slideFlavor(line)[0]);
		this.line = line;
	}

	public Flavor getFlavor() {
		return flavor;
	}

	/**
	 * The live list.
	 */
	public List<Trace> getStack() {
		return stack;
	}

	/**
	 * Puts the traces in front of this line's own.
	 */
	public void addStack(List<Trace> stack) {
		// Inserting at index 0 puts the given traces ahead of this line's own.
		this.stack.addAll(0, stack);
	}

	public void addTrace(Trace trace) {
		stack.add(trace);
	}

	public void replaceFlavor(Flavor.FlavorPart flavorPart, String replacement) throws BadSmellException {
		// The text is rebuilt and then reparsed; the stack is kept.
		setLine(SyntaxSimple.replaceFlavor(line, flavorPart, replacement));
	}

	@Override
	public SupplyLine clone() {
		try {
			SupplyLine clone = (SupplyLine) super.clone();
			// The clone gets its own list, so traces added to one copy do not appear in the other.
			clone.stack = new ArrayList<Trace>(stack);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the text only and ignore the stack.
		return (o instanceof SupplyLine) && line.equals(((SupplyLine) o).line);
	}

	@Override
	public int hashCode() {
		return line.hashCode();
	}

	@Override
	public String toString() {
		return line;
	}

	public static List<String> getStringLines(List<SupplyLine> supplyLines) {
		List<String> lines = new ArrayList<String>(supplyLines.size());
		for (SupplyLine supplyLine : supplyLines) {
			lines.add(supplyLine.getLine());
		}
		return lines;
	}

	public static List<SupplyLine> getSupplyLines(List<String> lines) throws BadSmellException {
		List<SupplyLine> supplyLines = new ArrayList<SupplyLine>(lines.size());
		for (String line : lines) {
			supplyLines.add(new SupplyLine(line));
		}
		return supplyLines;
	}
}

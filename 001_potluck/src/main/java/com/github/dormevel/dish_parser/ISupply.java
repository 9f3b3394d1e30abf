/*
 * A queue of command lines, each with a parsed flavor and a trace stack. Lines can be set from
 * strings, added singly, appended, cut in at a place, read and edited by index, and cloned.
 * Methods that take new line text declare BadSmellException.
 */
package com.github.dormevel.dish_parser;

import java.util.List;

/**
 * A queue of command lines.
 */
public interface ISupply {

	List<String> getLines();

	String getLine(int index);

	void setLines(String[] lines) throws BadSmellException;

	void setLines(List<String> lines) throws BadSmellException;

	Flavor getFlavor(int index);

	int size();

	boolean isEmpty();

	void appendSupply(ISupply supply);

	void supplySupply(String line) throws BadSmellException;

	void cutInSupply(ISupply supply, int cutInAt);

	void clear();

	String toString(int limit);

	ISupply getSupply(int index);

	ISupply removeSupply(int index);

	void beDelicious(boolean delicious) throws BadSmellException;

	List<Trace> getStack(int index);

	void addStack(List<Trace> stack);

	void addStack(int cutInCount, List<Trace> stack);

	void addStack(String traceString);

	List<SupplyLine> getSupplyLines();

	void replaceFlavor(int index, Flavor.FlavorPart flavorPart, String replacement) throws BadSmellException;

	ISupply clone();
}

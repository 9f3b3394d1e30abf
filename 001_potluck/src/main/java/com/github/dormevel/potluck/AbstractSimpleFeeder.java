/*
 * Builds every table, supply and dish for the host from the Simple types: createTable makes
 * SimpleTable instances, the supply and template methods make or load SimpleSupply instances, and
 * cooking goes through SimpleDish.cook. Input, feedback and table registration stay with
 * AbstractHost.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

import java.io.PrintStream;
import java.util.Scanner;

public abstract class AbstractSimpleFeeder extends
		AbstractHost {
	public AbstractSimpleFeeder(Scanner in, PrintStream feedback) {
		super(in, feedback);
	}

	@Override
	public ITable createTable(String name) {
		// Table names are unique. A name already in tablesByName gets null and nothing is
		// registered, so callers must check for null.
		if(!this.tablesByName.containsKey(name)) {
			ITable table = new SimpleTable();
			table.setName(name);
			register(table);
			return table;
		} else {
			return null;
		}
	}
	
	@Override
	public ISupply initSupply() {
		return new SimpleSupply();
	}

	@Override
	public ISupply loadSupply(Scanner loader) throws BadSmellException {
		return SimpleSupply.loadSupply(loader);
	}

	@Override
	public IDish getTemplateDish() {
		return new SimpleDish();
	}

	@Override
	public ISupply getTemplateSupply() {
		return new SimpleSupply();
	}
	
	@Override
	public ISupply getTemplateSupply(String[] lines) throws BadSmellException {
		return new SimpleSupply(lines);
	}

	@Override
	public IDish defaultCook(ISupply oneSupply) throws BadSmellException{
		return SimpleDish.cook(oneSupply);
	}
	
}

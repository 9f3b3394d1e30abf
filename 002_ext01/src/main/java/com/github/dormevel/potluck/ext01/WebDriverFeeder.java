package com.github.dormevel.potluck.ext01;

import com.github.dormevel.potluck.AbstractSimpleFeeder;
import com.github.dormevel.potluck.ITable;

import java.io.PrintStream;
import java.util.Scanner;

/**
 * The console with web tables: runs the commands read from standard input in a headless Chromium
 * and prints to standard output.
 */
public class WebDriverFeeder extends AbstractSimpleFeeder {

	public WebDriverFeeder(Scanner in, PrintStream feedback) {
		super(in, feedback);
	}

	/**
	 * Registers a new WebDriverTable, seated with the web guests, only when the name is unused; a
	 * name already in tablesByName returns null.
	 */
	@Override
	public ITable createTable(String name) {
		if(!this.tablesByName.containsKey(name)) {
			WebDriverTable table = new WebDriverTable();
			table.setName(name);
			new ClickAll().setMyTable(table);
			new GuestReplaceDriver().setMyTable(table);
			new Screenshot().setMyTable(table);
			new TestField().setMyTable(table);
			new TryFill().setMyTable(table);
			register(table);
			return table;
		} else {
			return null;
		}
	}

	public static void main(String[] args) {
		new WebDriverFeeder(new Scanner(System.in), System.out).start();
		System.exit(0);
	}
}

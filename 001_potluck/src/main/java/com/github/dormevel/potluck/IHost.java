package com.github.dormevel.potluck;

import com.github.dormevel.common.MyEnvironment;
import com.github.dormevel.common.NGException;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

import java.util.Scanner;

/**
 * The program (a feeder) that owns the tables, reads the input and prints their output.
 */
public interface IHost {

	ITable createTable(String name);

	ITable getTable(String name);

	ITable getCurrentTable();

	void setCurrentTable(String name) throws NGException;

	void unregisterTable(ITable table);

	String reportTables();

	MyEnvironment getMyEnvironment();

	void println(ITable table, String text);

	void print(ITable table, String text);

	/**
	 * The next block of input for the calling table, or null.
	 */
	ISupply quest();

	void resupply(ISupply supply, String tableName) throws NGException, BadSmellException;

	ISupply input(Scanner scanner) throws BadSmellException;

	ISupply initSupply();

	ISupply loadSupply(Scanner loader) throws BadSmellException;

	IDish getTemplateDish();

	ISupply getTemplateSupply();

	ISupply getTemplateSupply(String[] lines) throws BadSmellException;

	IDish defaultCook(ISupply oneSupply) throws BadSmellException;
}

package com.github.dormevel.potluck;

import java.io.PrintStream;
import java.util.Scanner;

/**
 * The console: runs the commands read from standard input and prints to standard output.
 */
public class SimpleFeeder extends AbstractSimpleFeeder {

	public SimpleFeeder(Scanner in, PrintStream feedback) {
		super(in, feedback);
	}

	public static void main(String[] args) {
		new SimpleFeeder(new Scanner(System.in), System.out).start();
		System.exit(0);
	}
}

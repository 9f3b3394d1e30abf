/*
 * Puts script files in front of the table's queue. load reads a file directly, or, for a
 * directory, queues one load line per entry. loadFirst reads the file from the first listed
 * directory that holds it. loadInOrder queues a load line for each directory that holds it, with
 * skip-mark lines from GuestSkip between them. Directory lists come from an environment variable
 * named by dirListVar. Each successful path cuts the new supply in at position 0, so it runs
 * before the rest of the queue, and records a stack label and the cut-in size on the feedback.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.Sys;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class GuestLoadFile extends AbstractSimpleGuest {

	private static final String KEYWORD_LOAD = "load";
	private static final String KEYWORD_LOAD_FIRST = "loadFirst";
	private static final String KEYWORD_LOAD_IN_ORDER = "loadInOrder";

	private static final String KEY_FILE_NAME = "file";
	private static final String KEY_DIR_LIST_VAR = "dirListVar";
	private static final String KEY_BREAK_MARK = "breakMark";
	private static final String KEY_CONTINUE_MARK = "continueMark";
	private static final String KEY_REVERSE_ORDER = "reverse";

	/**
	 * Builds a queue line that loads the given path, e.g. /x/a.txt gives: load "/x/a.txt".
	 */
	public static String makeLoadSupplyLine(String fullPath) {
		return KEYWORD_LOAD + " \"" + fullPath + "\"";
	}

	@Override
	public Feedback have(IDish dish) {
		try {
			String flavor = dish.getFlavor().getFlavorName();
			if (flavor.equals(KEYWORD_LOAD)) {
				return load(dish);
			}
			if (flavor.equals(KEYWORD_LOAD_FIRST)) {
				return loadFirst(dish);
			}
			if (flavor.equals(KEYWORD_LOAD_IN_ORDER)) {
				return loadInOrder(dish);
			}
		} catch (Exception e) {
			return new Feedback(Feedback.EStatus.FAIL, e.getMessage());
		}
		// Reached only when the flavor is none of the three load keywords.
		return Feedback.yaki();
	}

	/**
	 * Only the file name goes through dynamic; the break and continue marks are used as written,
	 * with defaults "break" and "continue".
	 */
	private Feedback loadInOrder(IDish dish) throws BadSmellException {
		// fileName
		String fileName = dynamic(dish.getStringElement(KEY_FILE_NAME, "main"));
		fileName = fileName.trim();
		if (fileName.isEmpty()) {
			return Feedback.yaki();
		}

		// breakMark
		String breakMark = (dish.containsElement(KEY_BREAK_MARK)) ? dish.getStringElement(KEY_BREAK_MARK) : "break";

		// continueMark
		String continueMark = (dish.containsElement(KEY_CONTINUE_MARK)) ? dish.getStringElement(KEY_CONTINUE_MARK)
				: "continue";

		// reverse
		boolean reverse = (dish.containsElement(KEY_REVERSE_ORDER))
				? Boolean.parseBoolean(dish.getStringElement(KEY_REVERSE_ORDER)) : false;

		// dirList
		List<String> dirList = getDirList(dish);
		if (reverse) {
			// Reversing acts on the copy returned by getDirList, so the list held in the
			// environment keeps its order.
			Collections.reverse(dirList);
		}
		// Sized for a load line and a continue mark per directory plus the final break mark.
		List<String> lines = new ArrayList<String>(dirList.size() * 2 + 1);
		for (String dir : dirList) {
			// load
			String fullPath = dir + Sys.SEP + fileName;
			File f = new File(fullPath);
			// Unlike getFirstFile, this uses only exists(), so a directory with that name also
			// gets a load line.
			if (f.exists()) {
				String line = makeLoadSupplyLine(fullPath);
				lines.add(line);
				lines.add(GuestSkip.makeSkipMarkSupplyLine(continueMark));
			}
		}

		// ending
		if (lines.size() > 0) {
			// For directories d1 and d2 that both hold the file, the queued lines are: load d1/f,
			// continue mark, load d2/f, continue mark, break mark.
			lines.add(GuestSkip.makeSkipMarkSupplyLine(breakMark));

			// result
			ISupply supply = myTable.getMyHost().getTemplateSupply();
			supply.setLines(lines);
			myTable.cutInSupply(supply, 0);
			Feedback feedback = new Feedback(Feedback.EStatus.YAMI, "File load ordered.");
			feedback.setCutInCount(supply.size());
			feedback.setOneStack("Fn:");
			return feedback;
		}

		return Feedback.yami("Nothing to be loaded.");
	}

	/**
	 * The file found is parsed here at once through the host's loadSupply; a null supply gives
	 * yami with nothing queued.
	 */
	private Feedback loadFirst(IDish dish) throws FileNotFoundException, BadSmellException {
		// fileName
		String fileName = dynamic(dish.getStringElement(KEY_FILE_NAME, "main"));
		fileName = fileName.trim();
		if (fileName.isEmpty()) {
			return Feedback.yaki();
		}

		// firstFile
		File firstFile = getFirstFile(fileName, dish);
		if (firstFile == null) {
			return Feedback.yami();
		}

		Scanner sc = new Scanner(firstFile);
		ISupply supply = myTable.getMyHost().loadSupply(sc);
		if (supply == null) {
			return Feedback.yami();
		}
		myTable.cutInSupply(supply, 0);
		Feedback feedback = new Feedback(Feedback.EStatus.YAMI, firstFile.getAbsolutePath() + " loaded.");
		feedback.setCutInCount(supply.size());
		feedback.setOneStack("F1:" + firstFile.getName());
		return feedback;
	}

	/**
	 * Returns the first match in list order that is a regular file, or null when no directory
	 * holds one.
	 */
	private File getFirstFile(String fileName, IDish dish) {
		List<String> dirList = getDirList(dish);
		for (String dir : dirList) {
			String fullPath = dir + Sys.SEP + fileName;
			File firstFile = new File(fullPath);
			if (firstFile.exists() && firstFile.isFile()) {
				return firstFile;
			}
		}
		return null;
	}

	/**
	 * The environment list is copied into a new LinkedList, so callers may reverse or change it
	 * freely; a missing or empty variable name gives an empty list, and so nothing is loaded.
	 */
	private List<String> getDirList(IDish dish) {
		String dirListVar = dish.getStringElement(KEY_DIR_LIST_VAR);
		if (dirListVar != null && !dirListVar.isEmpty() && myTable.getMyEnvironment().contains(dirListVar)) {
			@SuppressWarnings("unchecked")
			List<String> dirList = (List<String>) myTable.getMyEnvironment().get(dirListVar);
			return new LinkedList<String>(dirList);
		}
		return new LinkedList<String>(); // no directory list: nothing to load
	}

	private Feedback load(IDish dish) throws FileNotFoundException, BadSmellException {
		String fullPath = dynamic(dish.getStringElement("main"));
		fullPath = fullPath.trim();
		File fileOrFolder = new File(fullPath);
		if (fileOrFolder.isFile()) {
			Scanner sc = new Scanner(fileOrFolder);
			ISupply supply = myTable.getMyHost().loadSupply(sc);
			if (supply == null) {
				return Feedback.yami();
			}
			myTable.cutInSupply(supply, 0);
			Feedback feedback = new Feedback(Feedback.EStatus.YAMI, fullPath + " loaded.");
			feedback.setCutInCount(supply.size());
			feedback.setOneStack("F:" + fileOrFolder.getName());
			return feedback;
		} else {
			// listFiles returns null when the path is not a readable directory, and the else
			// branch reports that as YAKI.
			File[] listOfFiles = fileOrFolder.listFiles();
			if (listOfFiles != null && listOfFiles.length > 0) {
				ISupply loadSupply = myTable.getMyHost().getTemplateSupply();
				for (File file : listOfFiles) {
					String filePath = file.getAbsolutePath();
					String sSupply = makeLoadSupplyLine(filePath);
					// Each entry becomes its own load line, so subdirectories are expanded again
					// when their line runs; the order is whatever listFiles returns.
					loadSupply.supplySupply(sSupply);
				}
				myTable.cutInSupply(loadSupply, 0);

				Feedback feedback = new Feedback(Feedback.EStatus.YAMI, fullPath + " loaded.");
				feedback.setCutInCount(loadSupply.size());
				feedback.setOneStack("D:" + fileOrFolder.getName());
				return feedback;
			} else {
				return new Feedback(Feedback.EStatus.YAKI, "Nothing to be loaded from [" + fullPath + "].");
			}
		}
	}

	@Override
	public String[] getFlavors() {
		return new String[] { KEYWORD_LOAD, KEYWORD_LOAD_FIRST, KEYWORD_LOAD_IN_ORDER };
	}

}

/*
 * Keeps one shared, name-sorted registry of step sets (SetMenu) and builds and expands them.
 * createSetMenu takes a block whose first line is a stepSet command and parses that header through
 * SimpleDish.cook. It records either declared parameter names or default values, then registers
 * the block under its name. copy later looks a set up by name, drops the header line from the
 * stored block, and fills the %%name%% placeholders in the remaining lines. The values come from
 * the caller's dish or from the stored defaults. All state lives in the map of the single, eagerly
 * created instance, so a set must be created before copy asks for it.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.NGException;
import com.github.dormevel.common.StringTools;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;
import com.github.dormevel.dish_parser.SyntaxSimple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SetMenuManagerSingleton {
	
	/**
	 * Flavor name that a block's first line must carry to be treated as a step set definition.
	 */
	public static final String CREATE_SET_MENU = "stepSet";
	public static final String SET_NAME_KEY = "name";
	public static final String PARAM_NAMES_KEY = "paramNames";
	public static final String PARAMS_KEY = "params";
	public static final String PARAM_NAME_SEPARATOR = ":";
	public static final String PARAM_SEPARATOR = "\\s*:\\s*"; //  [ : ]
	/**
	 * Placeholders in step lines are written as this marker, then the parameter name, then the
	 * marker again, e.g. %%user%%.
	 */
	public static final String PARAM_INDICATOR = "%%";
	
	private static SetMenuManagerSingleton instance = new SetMenuManagerSingleton();
	public static SetMenuManagerSingleton getInstance() {
		return instance;
	}
			
	/**
	 * The TreeMap keeps keys sorted, so keySet iterates names in natural string order; put with an
	 * existing name replaces the earlier set.
	 */
	private Map<String, SetMenu> setMenus = new TreeMap<String, SetMenu>();
	
	private SetMenuManagerSingleton(){}
	
	public SetMenu get(String name) {
		return setMenus.get(name);
	}
	
	public SetMenu remove(String name) {
		return setMenus.remove(name);
	}

	public void put(String name, SetMenu setMenu) {
		setMenus.put(name, setMenu);
	}

	public boolean containsKey(String name) {
		return setMenus.containsKey(name);
	}
	
	public Set<String> keySet(){
		return setMenus.keySet();
	}
	
	// It will check syntax before creating set menu
	public void createSetMenu(ISupply supply) throws BadSmellException {
		// Only the first line is parsed as the header, but the whole supply, header included, is
		// stored as the menu below, which is why copy strips its first line.
		ISupply forSetMenu = supply.getSupply(0);
		
		if (forSetMenu.getFlavor(0).getFlavorName().equals(SetMenuManagerSingleton.CREATE_SET_MENU)) {
			IDish setDish = SimpleDish.cook(forSetMenu);
			
			// The name may be given as name=... or as the bare positional value. getStringElement
			// returns an empty string rather than null when neither is present, so the trim check
			// catches both cases.
			String name = setDish.getStringElement(new String[]{SET_NAME_KEY, "main"});
			if (name == null || name.trim().isEmpty()) {
				throw new BadSmellException("stepSet: Missing name.");
			}
			
			SetMenu setMenu = new SetMenu();
			setMenu.setName(name);
			setMenu.setMenu(supply);
			
			String sParamNames = setDish.getStringElement(new String[]{PARAM_NAMES_KEY});
			if ((sParamNames != null) && (!sParamNames.trim().isEmpty())) {
				sParamNames = sParamNames.trim();
				// Declared names take precedence: paramNames="a:b" yields names a and b with empty
				// defaults, and other key=value pairs in the header are not kept.
				List<String> paramNames = SyntaxSimple.splitWithQuotedString(sParamNames, "\"", new String[]{PARAM_NAME_SEPARATOR}, Integer.MAX_VALUE, true, null);
				setMenu.setEmptyDefaults(paramNames);
			} else {
				// Without paramNames, each header element left after removing the name, the
				// reserved keys and the positional value becomes a named default, e.g. stepSet
				// build env=dev leaves env=dev.
				setDish.removeElement(SET_NAME_KEY);
				SyntaxSimple.removeReservedParameters(setDish);
				setDish.removeElement("main");	
				if (setDish.size() > 0) {
					setMenu.setDefaults(setDish);
				}
			}

			SetMenuManagerSingleton.getInstance().put(name, setMenu);
		} else {
			throw new BadSmellException("Not a stepSet command.");
		}
	}
	
	public boolean exists(String name) {
		return setMenus.containsKey(name);
	}
	
	/**
	 * Returns the step lines of the named set with placeholders filled in; when the set has no
	 * defaults, the lines come back unchanged.
	 */
	public List<String> copy(String name, IDish paramsDish) throws NGException {
		if (!setMenus.containsKey(name)) {
			throw new NGException("No such Step Set: " + name);
		}
			
		SetMenu setMenu = setMenus.get(name);
		ISupply menu = setMenu.getMenu();
		// Drops the stepSet header stored by createSetMenu so only the steps remain; a set whose
		// block held just the header fails here.
		menu.removeSupply(0);
		if (menu.size() <= 0) {
			throw new NGException("Steps are required for a Step Set.");
		}
		List<String> rawLines = menu.getLines();
		
		String[][] paramsMap = setMenu.getDefaults();
		
		if ((paramsMap != null) && (paramsMap.length > 0)) {
			// A params element assigns values by position in the declared order, split on colons
			// with single quotes grouping; otherwise each parameter is looked up by name in the
			// caller's dish.
			if (paramsDish.containsElement(SetMenuManagerSingleton.PARAMS_KEY)) {
				String sParams = paramsDish.getStringElement(new String[]{SetMenuManagerSingleton.PARAMS_KEY}).trim();
				List<String> params = SyntaxSimple.splitWithQuotedString(sParams, "'", new String[]{":"}, 0, true, null);
				paramsMap = setParamsByParamsKey(paramsMap, params);
			} else {
				paramsMap = setParamsByName(paramsMap, paramsDish);
			}
			List<String> newLines = new ArrayList<String>(rawLines.size());
			for (String line : rawLines) {
				// Each line is checked against each parameter in turn, so with user=alice the line
				// login %%user%% becomes login alice.
				for (String[] paramNameValuePair : paramsMap) {
					String placeholder = SetMenuManagerSingleton.PARAM_INDICATOR + paramNameValuePair[0] + SetMenuManagerSingleton.PARAM_INDICATOR;
					if (line.contains(placeholder)) {
						line = StringTools.replaceAll(line, placeholder, paramNameValuePair[1]);
					}
				}
				newLines.add(line);
			}
			return newLines;
		} else {
			return rawLines;
		}
	}
	
	/**
	 * Builds a fresh name/value table so the stored defaults stay untouched; a parameter the dish
	 * doesn't mention keeps its default value.
	 */
	private String[][] setParamsByName(String[][] paramsMap, IDish paramsDish) {
		String[][] newParamsMap = new String[paramsMap.length][2];
		for (int i = 0; i < paramsMap.length; i++) {
			newParamsMap[i][0] = paramsMap[i][0];
			if (paramsDish.containsElement(paramsMap[i][0])) {
				newParamsMap[i][1] = paramsDish.getStringElement(new String[]{paramsMap[i][0]});
			} else {
				newParamsMap[i][1] = paramsMap[i][1];
			}
		}
		return newParamsMap;
	}

	/**
	 * Pairs values with names by index, filling only as many entries as the shorter list holds:
	 * with names a:b and params 'x:y', a gets x and b gets y.
	 */
	private String[][] setParamsByParamsKey(String[][] paramsMap, List<String> params) {
		String[][] newParamsMap = new String[paramsMap.length][2];
		for (int i = 0; i < Math.min(params.size(), paramsMap.length); i++) {
			newParamsMap[i][0] = paramsMap[i][0];
			newParamsMap[i][1] = params.get(i);
		}
		return newParamsMap;
	}	
}

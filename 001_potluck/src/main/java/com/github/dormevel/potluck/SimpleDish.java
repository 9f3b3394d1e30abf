/*
 * Parses the first line of a supply into a flavor plus an insertion-ordered map of named elements,
 * and exposes that map for lookup and editing. cook splits the raw line with
 * SyntaxSimple.slideFlavor, passes the parameter text to splitParams and stores the resulting map.
 * The flavor itself is read back from the supply's first line on demand. splitParams checks the
 * token layout against a normalized pattern before pairing tokens into keys and values, and stores
 * an odd leading token under main.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.StringTools;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.Flavor;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;
import com.github.dormevel.dish_parser.StringNorm;
import com.github.dormevel.dish_parser.SyntaxSimple;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleDish implements IDish {

	/**
	 * Set only by cook; getFlavor and getSupply read it.
	 */
	private ISupply supply = null;
	/**
	 * The LinkedHashMap keeps insertion order, which toString and the key-set methods expose; a
	 * repeated key keeps its first position but takes the later value.
	 */
	private Map<String, Object> elements = new LinkedHashMap<String, Object>();

	public static IDish cook(ISupply supply) throws BadSmellException
	{
		// A missing or empty supply is an error, but a blank first line yields null rather than a
		// dish, so callers must handle both outcomes.
		if ((supply == null) || (supply.isEmpty())) {
			throw new BadSmellException("No Command.");
		}
		String raw = supply.getLine(0);
		if ((raw == null) || (raw.trim().equals(""))) {
			return null;
		}
		SimpleDish simpleDish = new SimpleDish();
		simpleDish.supply = supply;
		String[] parts = SyntaxSimple.slideFlavor(raw);
		// Only a line that slideFlavor split in two carries parameters; a bare flavor gives a dish
		// with no elements.
		if (parts.length == 2) {
			try
			{
				String part1 = parts[1].trim();
				if (!part1.isEmpty()) {
					Map<String, Object> params = splitParams(parts[1].trim());
					simpleDish.addAllElements(params);
				}
			}
			catch (BadSmellException e)
			{
				// Prefixes the raw line so the error names the command being parsed.
				throw new BadSmellException(raw + "\r\n" + e.getMessage());
			}
		}

		return simpleDish;
	}

	private static Map<String, Object> splitParams(String sParams) throws BadSmellException
	{
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		
		// The tokenizer writes a normalized shape of the text into norm, and the pattern checks
		// that shape before any token is used.
		StringNorm norm = new StringNorm("X");
		List<String> tokens = SyntaxSimple.splitWithQuotedString(sParams, "\"", new String[]{" ", "\t", "\r", "\n", "="}, Integer.MAX_VALUE, false, norm);
		if (!SyntaxSimple.PATTERN_MATCH_NORM_PATAMS.matcher(norm.toString())
															 .matches()) {
			throw new BadSmellException("Bad Syntax: [" + sParams + "]. (NORM[" + norm + "])");
		}
		
		int size = tokens.size();
		// An odd count means one leading positional value: tokens foo, a, 1 give main=foo and then
		// a=1.
		if (size % 2 == 1) {
			String primeParam = tokens.remove(0).trim();
			primeParam = StringTools.peel(primeParam, new String[]{"\""});
			params.put("main", primeParam);
			size--;
		}
		
		for (int i = 0; i < size; i += 2) {
			String rawKey = tokens.get(i).trim();
			String rawValue = tokens.get(i + 1).trim();
			String key = StringTools.peel(rawKey, new String[]{"\""});
			String value = StringTools.peel(rawValue, new String[]{"\""});
			// Quotes are peeled after trimming, so a key written as an empty quoted string is
			// rejected here.
			if (key.isEmpty()) {
				throw new BadSmellException("Empty parameter name: [" + rawKey + "\"" + rawValue + "].");
			}
			params.put(key, value);
		}
		return params;
	}

	@Override
	public Flavor getFlavor() {
		return this.supply.getFlavor(0);
	}

	public void setElements(Map<String, Object> elements)
	{
		this.elements.clear();
		if (elements != null)
			for (String key : elements.keySet()) {
				this.elements.put(key, elements.get(key));
			}
	}

	public void setElement(String name, Object element)
	{
		this.elements.put(name, element);
	}

	public Object getElement(String name)
	{
		return this.elements.get(name);
	}

	/**
	 * Tries each key in order and returns the first String value; missing keys, non-String values
	 * and an empty key list all yield an empty string, never null.
	 */
	@Override
	public String getStringElement(String... optKey)
	{
		if ((optKey == null) || (optKey.length <= 0)) return "";

		for (String key : optKey) {
			Object element = getElement(key);
			if ((element == null) || (!(element instanceof String))) continue;
			return (String)element;
		}

		return "";
	}

	public void addAllElements(Map<String, Object> params)
	{
		this.elements.putAll(params);
	}

	/**
	 * Renders the flavor followed by quoted key=value pairs in insertion order; every value is
	 * expected to be a String, since each is cast.
	 */
	public String toString()
	{
		String str = "";

		str = str + getFlavor();

		if (this.elements.size() > 0) {
			Iterator<String> ki = this.elements.keySet().iterator();
			String key = ki.next();
			String value = (String)this.elements.get(key);
			str = str + " " + "\"" + key + "\"" + "=" + "\"" + value + "\"";

			while (ki.hasNext()) {
				key = ki.next();
				value = (String)this.elements.get(key);
				str = str + " " + "\"" + key + "\"" + "=" + "\"" + value + "\"";
			}
		}

		return str;
	}

	public boolean containsElement(String key)
	{
		return this.elements.containsKey(key);
	}

	/**
	 * Returns the map's live key view, so removing a key from it removes the element.
	 */
	public Set<String> getElementKeySet()
	{
		return this.elements.keySet();
	}

	/**
	 * Matches keys containing partialName anywhere and keeps insertion order.
	 */
	public Set<String> getElementKeySet(String partialName)
	{
		Set<String> keySet = getElementKeySet();
		Set<String> resultKeySet = new LinkedHashSet<String>(1);
		for (String key : keySet) {
			if (key.indexOf(partialName) >= 0) {
				resultKeySet.add(key);
			}
		}
		return resultKeySet;
	}

	public boolean hasElements()
	{
		return this.elements.size() > 0;
	}

	public Object removeElement(String key)
	{
		return this.elements.remove(key);
	}

	@Override
	public ISupply getSupply() {
		return supply;
	}
	
	@Override
	public int size() {
		return elements.size();
	}

	/**
	 * A missing key hands an empty string to StringTools.parsePositiveInteger.
	 */
	public int getPositiveIntegerElement(String... optKey) {
		String sElement = getStringElement(optKey); 
		return StringTools.parsePositiveInteger(sElement);
	}

	/**
	 * Shallow copy: changes to the returned map don't reach the dish, but the value objects are
	 * shared.
	 */
	public Map<String, Object> asOptions() {
		return new LinkedHashMap<String, Object>(elements);
	}
}

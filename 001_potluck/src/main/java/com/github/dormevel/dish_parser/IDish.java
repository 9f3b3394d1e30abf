package com.github.dormevel.dish_parser;

import java.util.Map;
import java.util.Set;

/**
 * One parsed command: its flavor and its named parameters ("main" for the unnamed one).
 */
public interface IDish {

	Flavor getFlavor();

	String getStringElement(String... optKey);

	boolean containsElement(String key);

	Set<String> getElementKeySet();

	Set<String> getElementKeySet(String partialName);

	Object removeElement(String key);

	ISupply getSupply();

	int size();

	Map<String, Object> asOptions();
}

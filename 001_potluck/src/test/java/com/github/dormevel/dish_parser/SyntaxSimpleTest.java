/*
 * Unit tests for the parser's building blocks. They cover splitting input into sentences on
 * semicolons that are neither quoted nor escaped, and splitting a sentence into parameters. They
 * also check the normalized shape pattern that parameter lists must match and the flavor token
 * grammar. The last test covers unescaping and variable lookup through a parent environment.
 */
package com.github.dormevel.dish_parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dormevel.common.MyEnvironment;
import com.github.dormevel.common.MyEscaper;
import com.github.dormevel.potluck.SimpleDish;
import com.github.dormevel.potluck.SimpleSupply;

import java.util.List;

import org.junit.jupiter.api.Test;

class SyntaxSimpleTest {

	/**
	 * Separators for parameter splitting: the whitespace characters and the equals sign, so
	 * name=value breaks into name and value.
	 */
	private static final String[] BLANKS_AND_EQUALS = { " ", "\t", "\r", "\n", "=" };

	@Test
	void sentencesSplitOutsideQuotesAndEscapes() {
		// In the expected list, surrounding blanks are trimmed and the empty sentence between two
		// semicolons is dropped. Semicolons inside quotes or after a backslash stay in place, and
		// escapes are kept as written.
		assertEquals(List.of("a", "set b=\"x;y\"", "c\\;d", "e \\\"f"),
				SyntaxSimple.splitSentences(" a;set b=\"x;y\";; c\\;d ;\n e \\\"f;"));
	}

	@Test
	void parametersSplitWithQuotesEscapesAndShape() {
		StringNorm norm = new StringNorm("X");
		assertEquals(List.of("m", "k", "\"v w\"", "x", "a\\ b"),
				SyntaxSimple.splitWithQuotedString("m  k = \"v w\"\tx=a\\ b", "\"", BLANKS_AND_EQUALS, 0, false, norm));
		// The norm rewrites each token as X, collapses each run of blanks (the tab included) into
		// one space, and keeps equals signs. So m  k = "v w"<tab>x=a\ b becomes X X = X X=X.
		assertEquals("X X = X X=X", norm.toString());
		// With the boolean set to true, empty fields are kept, including a trailing one and a
		// leading one. The next case shows that true also strips quotes, while escaped quotes stay
		// escaped.
		assertEquals(List.of("x", "equals", ""), SyntaxSimple.splitWithQuotedString("x:equals:", "'", new String[] { ":" }, 0, true, null));
		assertEquals(List.of("", "a", "", "b"), SyntaxSimple.splitWithQuotedString(":a::b", "'", new String[] { ":" }, 0, true, null));
		// A limit of 3 stops splitting after the third field, so the rest stays raw with its
		// colons and quotes.
		assertEquals(List.of("x", "equals", "a:'b'"), SyntaxSimple.splitWithQuotedString("x:equals:a:'b'", "'", new String[] { ":" }, 3, false, null));
		assertEquals(List.of("a:b", "it\\'s"), SyntaxSimple.splitWithQuotedString("'a:b':it\\'s", "'", new String[] { ":" }, 0, true, null));
	}

	@Test
	void parameterShapes() {
		for (String good : new String[] { "X", "X X=X", "X = X X=X", "X=X X=X" }) {
			// Valid shapes are an optional bare main token followed by key=value pairs, with
			// blanks allowed around the equals sign.
			assertTrue(SyntaxSimple.PATTERN_MATCH_NORM_PATAMS.matcher(good).matches(), good);
		}
		// These are rejected: two bare tokens, a pair with a missing side, a doubled equals sign,
		// and a bare token after a pair.
		for (String bad : new String[] { "X X", "X=", "=X", "X==X", "X=X X" }) {
			assertFalse(SyntaxSimple.PATTERN_MATCH_NORM_PATAMS.matcher(bad).matches(), bad);
		}
		for (String bad : new String[] { "set a b", "set a=", "set =b", "set a==b" }) {
			// The same bad shapes inside real set lines make cooking throw BadSmellException.
			assertThrows(BadSmellException.class, () -> SimpleDish.cook(new SimpleSupply(bad)), bad);
		}
	}

	@Test
	void flavorToken() throws Exception {
		// The token is an optional ! (delicious), an optional table name with a colon, the flavor
		// name, and an optional @n cut-in position.
		Flavor flavor = new SupplyLine("!t1:set@2 a=1").getFlavor();
		assertTrue(flavor.isDelicious());
		assertEquals("t1", flavor.getTableName());
		assertEquals("set", flavor.getFlavorName());
		assertEquals(2, flavor.getCutinAt());
		assertEquals("!t1:set@2", flavor.toString());
		// Replacing one part with an empty string removes just that part, along with its ! or
		// colon or @ marker.
		assertEquals("!set@2 a=1", SyntaxSimple.replaceFlavor("!t1:set@2 a=1", Flavor.FlavorPart.TABLE_NAME, ""));
		assertEquals("t1:set@2 a=1", SyntaxSimple.replaceFlavor("!t1:set@2 a=1", Flavor.FlavorPart.IS_DELICIOUS, ""));
		assertEquals("!t1:set a=1", SyntaxSimple.replaceFlavor("!t1:set@2 a=1", Flavor.FlavorPart.CUTIN_AT, ""));
		// Rejected tokens: two colons, position 0, a non-numeric position, an empty table name,
		// and a lone !.
		for (String bad : new String[] { "a:b:c", "set@0", "set@x", ":set", "!" }) {
			assertThrows(BadSmellException.class, () -> new SupplyLine(bad + " x"), bad);
		}
	}

	@Test
	void escapesAndVariables() {
		// Known escapes turn into their characters, while an unknown escape such as \q is kept
		// with its backslash.
		assertEquals("a\nb\tc\\d\"e;f\\qg", MyEscaper.unescape("a\\nb\\tc\\\\d\\\"e\\;f\\qg"));
		MyEnvironment upper = new MyEnvironment();
		upper.put("u", 2);
		MyEnvironment env = new MyEnvironment();
		env.setUpperEnvironment(upper);
		env.put("a", "1");
		// A lone % stays literal, and names are looked up here first and then in the upper
		// environment. The number 2 put above comes back as text, the unknown %b% stays as
		// written, and %% stays %%.
		assertEquals("50% 1 2 %b% %%", env.replaceVariables("50% %a% %u% %b% %%"));
	}
}

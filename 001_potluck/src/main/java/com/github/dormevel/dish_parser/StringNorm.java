package com.github.dormevel.dish_parser;

/**
 * Records the shape of a split text: the token mark per token, the separator itself per non-blank
 * separator and one " " per whitespace run.
 */
public class StringNorm {

	private final String tokenMark;
	private final StringBuilder norm = new StringBuilder();

	public StringNorm(String tokenMark) {
		this.tokenMark = tokenMark;
	}

	void addToken() {
		norm.append(tokenMark);
	}

	void addSeparator(String separator) {
		norm.append(separator);
	}

	@Override
	public String toString() {
		return norm.toString();
	}
}

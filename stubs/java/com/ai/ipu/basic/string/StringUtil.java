package com.ai.ipu.basic.string;

/**
 * Stand-in for the maker's string utility library, which is not used here. It holds only the
 * member the alarm job calls.
 */
public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

}

/*
 * Tests Utils: splitting bracketed parts, reading a stream into a string, and getting a country
 * code from the locale and a name from a code.
 */
package com.renvinor.fpay.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void splitStringTakesEveryDelimitedPart() {
		assertArrayEquals(new String[] { "a", "b" }, Utils.splitString("[a][b]", '[', ']'));
		// Text outside the delimiters is skipped, and an empty pair gives an empty string.
		assertArrayEquals(new String[] { "x", "yz", "" }, Utils.splitString("-[x] [yz]..[]", '[', ']'));
		// An unclosed part is kept up to the end.
		assertArrayEquals(new String[] { "open" }, Utils.splitString("[open", '[', ']'));
	}

	@Test
	public void loadStreamToStringKeepsACharacterSplitAcrossReads() throws Exception {
		StringBuffer texto = new StringBuffer();
		// With a UTF-8 default charset, the euro sign takes bytes 999 to 1001, across the
		// 1000-byte mark.
		for (int i = 0; i < 999; i++)
			texto.append('x');
		texto.append("€ und ä");
		byte[] bytes = texto.toString().getBytes();
		assertEquals(texto.toString(), Utils.loadStreamToString(new ByteArrayInputStream(bytes)));
		assertEquals("", Utils.loadStreamToString(null));
	}

	@Test
	public void countryCodeFromTheLocaleAndItsName() {
		String antes = System.getProperty("microedition.locale", "");
		try {
			// The region after a hyphen or underscore is upper-cased; a locale with no region
			// gives "".
			System.setProperty("microedition.locale", "fi-FI");
			assertEquals("FI", Utils.getCountryCode());
			System.setProperty("microedition.locale", "pt_br");
			assertEquals("BR", Utils.getCountryCode());
			System.setProperty("microedition.locale", "en");
			assertEquals("", Utils.getCountryCode());
		} finally {
			// Restored so later tests see the same locale.
			System.setProperty("microedition.locale", antes);
		}
		assertEquals("Sweden", Utils.getCountryRealName("SE"));
		assertEquals("Zimbabwe", Utils.getCountryRealName("ZW"));
		assertNull(Utils.getCountryRealName("XX"));
	}
}

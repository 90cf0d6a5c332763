/*
 * Checks that getClearString escapes ampersands, quotes and angle brackets and keeps letters,
 * digits and dots, while ~ and @ become spaces.
 */
package com.selrilin.broker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CleanStringTest {

	@Test
	public void escapesMarkupKeepsValidCharactersAndBlanksTheRest() {
		assertEquals("a&amp;b&quot;c&#039;d&lt;e&gt;f g 1.",
				CleanString.getClearString("a&b\"c'd<e>f~g@1."));
	}
}

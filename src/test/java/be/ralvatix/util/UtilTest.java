/*
 * Tests two helpers of Util: reading a boolean setting with a default, and padding text to a
 * number of columns.
 */
package be.ralvatix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Reading settings and laying out text. */
class UtilTest {

	@Test
	void string2boolGivesTheDefaultForTextThatIsNeitherTrueNorFalse() {
		// "yes" is neither true nor false, so the default true comes back. "False" and "TRUE" are
		// read regardless of case.
		assertTrue(Util.string2bool("yes", true));
		assertFalse(Util.string2bool("False", true));
		assertTrue(Util.string2bool("TRUE", false));
	}

	@Test
	void fixColumnsPadsToTheColumnsAsked() {
		// Each "&nbsp;" fills one column: "ab" plus 18 gives 20. A null text counts as empty.
		assertEquals("ab" + "&nbsp;".repeat(18), Util.fixColumns("ab", 20));
		assertEquals("&nbsp;".repeat(3), Util.fixColumns(null, 3));
	}
}

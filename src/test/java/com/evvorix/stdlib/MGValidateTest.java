/*
 * Checks the static validators of MGValidate against fixed inputs: IBANs by their check digits,
 * Dutch postcodes, e-mail addresses, name parts, integers and inclusive length bounds.
 */
package com.evvorix.stdlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MGValidateTest {

    @Test
    public void ibanNeedsRightCheckDigits() {
        assertTrue(MGValidate.isIBAN("NL91ABNA0417164300"));
        assertTrue(MGValidate.isIBAN("nl91abna0417164300"));
        // Only the check digits differ from the accepted number above, so this rejection must come
        // from the check-digit test rather than the format.
        assertFalse(MGValidate.isIBAN("NL92ABNA0417164300"));
        assertFalse(MGValidate.isIBAN("NL91ABNA"));
        assertFalse(MGValidate.isIBAN(""));
    }

    @Test
    public void dutchPostcode() {
        assertTrue(MGValidate.isPostalCodeNL("1234AB"));
        assertTrue(MGValidate.isPostalCodeNL("1234 ab"));
        // Four digits and two letters are not enough: a postcode may not start with 0.
        assertFalse(MGValidate.isPostalCodeNL("0123AB"));
        assertFalse(MGValidate.isPostalCodeNL("12345"));
    }

    @Test
    public void emailNamesAndNumbers() {
        assertTrue(MGValidate.isEmail("jan.de.vries@example.nl"));
        assertFalse(MGValidate.isEmail("jan@"));
        assertFalse(MGValidate.isEmail("jan example.nl"));
        assertTrue(MGValidate.isFirstName("Anne-Marie"));
        assertFalse(MGValidate.isLastName("Jansen2"));
        assertTrue(MGValidate.isInfix("van der"));
        assertTrue(MGValidate.isInfix("'t"));
        assertFalse(MGValidate.isInfix("v4n"));
        assertTrue(MGValidate.isInt("42"));
        assertFalse(MGValidate.isInt("4x"));
    }

    @Test
    public void lengthBoundsAreInclusive() {
        assertTrue(MGValidate.hasLength("0123456789", 10, 250));
        assertFalse(MGValidate.hasLength("012345678", 10, 250));
        // A char array of 251 gives 251 NUL characters, one over the maximum of 250, so only the
        // length decides the result.
        assertFalse(MGValidate.hasLength(new String(new char[251]), 10, 250));
    }
}

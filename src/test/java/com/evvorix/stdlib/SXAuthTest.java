/*
 * Pins the output of SXAuth.hashPassword for each hash function id. With function 1 only the
 * password is salted, so the user name has no effect on the result. Function 2 also mixes in the
 * user name, and id 3 gives null.
 */
package com.evvorix.stdlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SXAuthTest {

    @Test
    public void hashFunctionOneSaltsThePasswordAndTwoAlsoTheUserName() {
        // Hashing needs no context here, so null is passed.
        SXAuth auth = new SXAuth(null);
        // SHA-256 of "Geheim123company.example", lower-case hex
        assertEquals("84df098b9221095cdfa1f2299576ddf63a08498b70c58c2f175fc24fa8ac4ba8", auth.hashPassword("Geheim123", "jan@example.org", 1));
        assertEquals(auth.hashPassword("Geheim123", "jan@example.org", 1), auth.hashPassword("Geheim123", "iemand@example.org", 1));
        // SHA-256 of "company.exampleanna@example.orgWelkom01"
        assertEquals("7162d7ef8239acf5920a160fb7e28ecc4866d408ba3f44c80b54fd8bc7341e89", auth.hashPassword("Welkom01", "anna@example.org", 2));
        assertNull(auth.hashPassword("Welkom01", "anna@example.org", 3));
    }
}

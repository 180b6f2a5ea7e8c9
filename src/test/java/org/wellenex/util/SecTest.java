/*
 * Checks Sec's MD5 helper against fixed digests, and its AES helper for a round trip and for
 * refusing altered input or a different key.
 */
package org.wellenex.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class SecTest {
    @Test
    public void md5OfSixteenAndThirtyTwo() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", Sec.MD5Encrypt("123456", 32));
        // The 16-character form is characters 9 to 24 of the 32-character digest.
        assertEquals("49ba59abbe56e057", Sec.MD5Encrypt("123456", 16));
        assertEquals("", Sec.MD5Encrypt("", 16));
    }

    @Test
    public void aesRoundTripAndTamperedValueRefused() {
        String c = Sec.AESEncrypt("jdiy_mm", "AES_KEY_PLACEHOLDER");
        assertEquals("jdiy_mm", Sec.AESDecrypt(c, "AES_KEY_PLACEHOLDER"));
        char last = c.charAt(c.length() - 1);
        // Switching the last character between '0' and '1' changes the ciphertext in exactly one
        // place.
        String tampered = c.substring(0, c.length() - 1) + (last == '0' ? '1' : '0');
        // Each bad input must throw IllegalArgumentException rather than return a value.
        for (String bad : new String[] { tampered, "zz", "" }) {
            try {
                Sec.AESDecrypt(bad, "AES_KEY_PLACEHOLDER");
                fail("refused: " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // Decrypting with another key must throw rather than return unreadable text.
            Sec.AESDecrypt(c, "YOUR_AES_KEY");
            fail("another key must not decrypt");
        } catch (IllegalArgumentException expected) {
        }
    }
}

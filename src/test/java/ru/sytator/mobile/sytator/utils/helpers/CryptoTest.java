/*
 * Checks that Crypto.encrypt hides the text and that decrypt returns it only with the same key. A
 * wrong key, a changed ending or input that is not Base64 all make decrypt return an empty string
 * rather than throw.
 */
package ru.sytator.mobile.sytator.utils.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void aTextOpensOnlyWithItsKeyAndUndamaged() {
        String plain = "{\"access_token\":\"a1\",\"uid\":1042}";
        String sealed = Crypto.encrypt(plain, "1234");
        assertFalse(sealed.isEmpty());
        assertFalse(sealed.contains("access_token"));
        assertEquals(plain, Crypto.decrypt(sealed, "1234"));
        assertEquals("", Crypto.decrypt(sealed, "4321"));
        // Overwriting the last six characters damages the end of the sealed data, and decrypt must
        // reject it.
        assertEquals("", Crypto.decrypt(sealed.substring(0, sealed.length() - 6) + "AAAAAA", "1234"));
        assertEquals("", Crypto.decrypt("not Base64 at all!", "1234"));
    }
}

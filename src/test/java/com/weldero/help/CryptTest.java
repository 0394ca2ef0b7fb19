/*
 * Checks that Crypt turns text into lower-case hex and back for both key setups, that a built
 * URL's key parameter decrypts to URLBuilder.KEY, and that bad input decrypts to an empty array.
 */
package com.weldero.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CryptTest {

    @Test
    public void encryptedValuesDecryptToTheSameBytes() {
        for (boolean use4ParamKey : new boolean[] {false, true}) {
            Crypt crypt = Crypt.setup(use4ParamKey);
            String hex = crypt.urlEncodeEncrypt("help value \u00e9");
            assertEquals(hex.toLowerCase(), hex);
            assertArrayEquals("help value \u00e9".getBytes(), crypt.urlDecodeDecrypt(hex));
        }
        // The two setups must give different hex for the same input.
        assertFalse(Crypt.setup(false).urlEncodeEncrypt("x").equals(Crypt.setup(true).urlEncodeEncrypt("x")));
    }

    @Test
    public void keyParameterOfBuiltUrlDecryptsToTheLibraryKey() {
        String url = new URLBuilder("http://localhost/help", "v2.0").build("p", null, null, null, null, null);
        Matcher matcher = Pattern.compile("[?&]key=([0-9a-f]+)").matcher(url);
        assertTrue(matcher.find());
        assertArrayEquals(URLBuilder.KEY.getBytes(), Crypt.setup(false).urlDecodeDecrypt(matcher.group(1)));
    }

    @Test
    public void inputThatIsNotTheHexOfACiphertextGivesAnEmptyArray() {
        Crypt crypt = Crypt.setup(false);
        // zz is not hex, abc has odd length, and 0102 is hex but no ciphertext; each gives an
        // empty array rather than an exception.
        assertEquals(0, crypt.urlDecodeDecrypt("zz").length);
        assertEquals(0, crypt.urlDecodeDecrypt("abc").length);
        assertEquals(0, crypt.urlDecodeDecrypt("0102").length);
    }
}

package com.weldero.help;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Class Crypt.
 */
public class Crypt {
    private static final Logger log = Logger.getLogger(URLBuilder.class.getName());

    /**
     * DES takes an 8-byte key and, in CBC mode, an 8-byte IV. The key text built in getKey and
     * initVector are both kept at that size.
     */
    private static final String DEFAULT_ALGORITHM = "DES/CBC/PKCS5Padding"; //$NON-NLS-1$

    /**
     * These are day offsets tried on decrypt after today's key fails, so a value encrypted on a
     * neighbouring day can still be read. Only the last offset is allowed to throw.
     */
    private static final int[] DECRYPT_KEY_FUDGE_RANGE = {-1, 0, 1};

    private final byte[] initVector = new byte[] {0x72, 0x75, 0x68, 0x75, 0x6C, 0x69, 0x6F, 0x21,};

    private final AlgorithmParameterSpec spec;

    /**
     * Instantiates a new crypt.
     *
     * @param initializationVector the initialization vector; at most the first 8 bytes are used
     */
    Crypt(final byte[] initializationVector) {
        // A null or empty vector keeps the default. A shorter one overwrites only the leading
        // bytes, and bytes past the eighth are ignored.
        if ((null != initializationVector) && (0 < initializationVector.length)) {
            for (int i = 0; (i < initializationVector.length) && (i < 8); i++) {
                initVector[i] = initializationVector[i];
            }
        }

        spec = new IvParameterSpec(initVector);
    }

    /**
     * Setup.
     *
     * @param use4ParamKey the use4 param key
     * @return the crypt
     */
    public static Crypt setup(final boolean use4ParamKey) {
        // true and false give instances with different IVs, so a value encrypted by one does not
        // decrypt with the other.
        if (use4ParamKey) {
            return new Crypt(new byte[] {0x72, 0x75, 0x68, 0x72, 0x6C, 0x69, 0x6F, 0x21,});
        } else {
            return new Crypt(null);
        }
    }

    /**
     * URL encode encrypt.
     *
     * @param value the value
     * @return the string
     */
    public String urlEncodeEncrypt(final String value) {
        try {
            // getBytes uses the platform default charset, so both ends must share it. Any failure
            // is logged and becomes an empty string.
            return urlEncode(encrypt(value.getBytes()));
        } catch (final Exception e) {
            log.log(Level.SEVERE, "Error encrypting or encoding a value", e);
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * URL decode decrypt.
     *
     * @param value the value
     * @return the byte[]
     */
    public byte[] urlDecodeDecrypt(final String value) {
        // Failures, including odd-length or non-hex input, give an empty array and are logged only
        // at FINER. A null value passes through urlDecode and decrypt and comes back as null.
        try {
            return decrypt(urlDecode(value));
        } catch (final Exception e) {
            log.log(Level.FINER, "Error encrypting or encoding a value", e);
        }
        return new byte[0];
    }

    /**
     * URL encode.
     *
     * @param value the value
     * @return the string
     */
    public String urlEncode(final byte[] value) {
        if (null == value) {
            return ""; //$NON-NLS-1$
        }
        // This writes two lowercase hex digits per byte. toHexString sign-extends negative bytes,
        // so -1 gives "ffffffff" and only the last two digits are kept; 5 gives "5" and is padded
        // to "05".
        final StringBuffer buffer = new StringBuffer(value.length * 2);
        String hex = null;
        int len = 0;
        for (int i = 0; i < value.length; i++) {
            hex = Integer.toHexString(value[i]);
            len = hex.length();
            if (len < 2) {
                buffer.append('0');
                buffer.append(hex);
            } else {
                buffer.append(hex, len - 2, len);
            }
        }
        return buffer.toString();
    }

    /**
     * URL decode.
     *
     * @param value the value
     * @return the byte[]
     */
    public byte[] urlDecode(final String value) {
        if (null == value) {
            return null;
        }
        final int length = value.length();
        // The input must be an even number of hex digits. With an odd length the last substring
        // runs past the end and throws.
        final byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) (Integer.parseInt(value.substring(i, i + 2), 16) & 0xFF);
        }
        return bytes;
    }

    /**
     * Encrypt.
     *
     * @param value the value
     * @return the byte[]
     * @throws Exception the exception
     */
    public byte[] encrypt(final byte[] value) throws Exception {
        return crypt(Cipher.ENCRYPT_MODE, value, null);
    }

    /**
     * Decrypt.
     *
     * @param value the value
     * @return the byte[]
     * @throws Exception the exception
     */
    public byte[] decrypt(final byte[] value) throws Exception {
        return crypt(Cipher.DECRYPT_MODE, value, DECRYPT_KEY_FUDGE_RANGE);
    }

    /**
     * Crypt.
     *
     * @param mode the mode
     * @param value the value
     * @param fudgeRange the fudge range
     * @return the byte[]
     * @throws Exception the exception
     */
    private byte[] crypt(final int mode, final byte[] value, final int[] fudgeRange) throws Exception {
        if (null == value) {
            return null;
        }
        // Today's key is tried first. With no fudge range, a padding or block-size failure just
        // returns null.
        byte[] result = crypt(mode, value, 0, false);
        if (null != result) {
            return result;
        }
        if (null == fudgeRange) {
            return null;
        }
        final int fudgeCount = fudgeRange.length;
        for (int i = 0; i < fudgeCount; i++) {
            // Only the final offset may rethrow, so a decrypt that fails for every key ends with
            // that exception rather than null. Other exceptions, such as an invalid key, propagate
            // from any attempt.
            result = crypt(mode, value, fudgeRange[i], i == fudgeCount - 1);
            if (null != result) {
                return result;
            }
        }
        return null;
    }

    /**
     * Crypt.
     *
     * @param mode the mode
     * @param value the value
     * @param fudge the fudge
     * @param canThrow the can throw
     * @return the byte[]
     * @throws Exception the exception
     */
    private byte[] crypt(final int mode, final byte[] value, final int fudge, final boolean canThrow) throws Exception {
        // Padding and block-size errors return null instead of throwing, unless canThrow is set.
        try {
            final Key key = getKey(fudge);
            final Cipher cipher = Cipher.getInstance(DEFAULT_ALGORITHM);
            cipher.init(mode, key, spec);
            return cipher.doFinal(value);
        } catch (final IllegalBlockSizeException e) {
            if (canThrow) {
                throw e;
            }
        } catch (final BadPaddingException e) {
            if (canThrow) {
                throw e;
            }
        }
        return null;
    }

    /**
     * Gets the key.
     *
     * @param fudge the fudge
     * @return the key
     */
    private Key getKey(final int fudge) {
        // The key is the local date in the default time zone, shifted by fudge days, so both sides
        // must agree on the date.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, fudge); // the neighbouring day may be in another month or year
        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so a day in March is written with month 02.
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        final StringBuffer buffer = new StringBuffer();
        buffer.append(year);
        if (month < 10) {
            buffer.append("0"); //$NON-NLS-1$
        }
        buffer.append(month);
        if (day < 10) {
            buffer.append("0"); //$NON-NLS-1$
        }
        buffer.append(day);
        final String data = buffer.toString();
        // A four-digit year plus two-digit month and day give eight ASCII digits, the eight bytes
        // DES needs. A year outside 1000 to 9999 would change that length.
        return new SecretKeySpec(data.getBytes(), "DES");
    }
}

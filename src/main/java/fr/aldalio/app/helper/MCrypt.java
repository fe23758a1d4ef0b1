package fr.aldalio.app.helper;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding. Each encrypt call draws a fresh random IV; decrypt reads the
 * IV from the front of its input, as encrypt writes it.
 */
public class MCrypt {

    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private Cipher cipher;

    private byte[] iv;

    /**
     * MCrypt
     *
     * @param key Hex encoded AES key
     */
    public MCrypt(String key) {
        // Initialization Vector
        SecureRandom random = new SecureRandom();
        // CBC needs an IV of exactly one block, and the AES block is 16 bytes.
        iv = new byte[16];
        random.nextBytes(iv);
        ivspec = new IvParameterSpec(iv);

        try {
            // A failure here is only printed. keyspec then stays null, and the error only shows up
            // at cipher.init.
            keyspec = buildKey(key);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * buildKey
     *
     * @param hexKey Key wich need to be built
     */
    private SecretKeySpec buildKey(String hexKey)  throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // SecretKeySpec
        byte[] key = hexStringToByteArray(hexKey);

        return new SecretKeySpec(key, "AES");
    }

    /**
     * hexStringToByteArray
     *
     * @param s String wich need to be converted into byte
     */
    public byte[] hexStringToByteArray(String s) {
        // Two hex characters make one byte, so "1f" becomes 0x1F (31). An odd length throws
        // StringIndexOutOfBoundsException on the last pair.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Encrypt
     *
     * @param text Text that need to be encrypt
     */
    public String encrypt(String text) throws Exception {
        if (text == null || text.length() == 0)
            throw new Exception("Empty string");

        byte[] encrypted = null;

        try {
            // The shared Cipher is re-initialised on every call, so one instance can both encrypt
            // and decrypt.
            iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            ivspec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

            // For ASCII text, "abc" is zero-padded to 16 bytes and PKCS5 adds another full block,
            // giving 32 bytes of ciphertext.
            encrypted = cipher.doFinal(padString(text).getBytes());

            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The output is the 16-byte IV followed by the ciphertext. In the "abc" case that is
            // 48 bytes, or 64 Base64 characters.
            outputStream.write(iv);
            outputStream.write(encrypted);
            encrypted = outputStream.toByteArray();

        } catch (Exception e) {
            // Only the message is kept; the original cause and stack trace are dropped.
            throw new Exception("[encrypt] " + e.getMessage());
        }

        // NO_WRAP keeps the Base64 on one line with no line breaks.
        return new String(Base64.encode(encrypted, Base64.NO_WRAP), "UTF-8");
    }

    /**
     * decrypt
     *
     * @param code Code that need to be decrypt
     */
    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0) {
            throw new Exception("Empty string");
        }

        byte[] decrypted = null;

        try {
            // The input is encrypt's output: Base64 of the 16-byte IV followed by the ciphertext.
            byte[] data = Base64.decode(code, Base64.NO_WRAP);
            cipher.init(Cipher.DECRYPT_MODE, keyspec, new IvParameterSpec(data, 0, 16));
            decrypted = cipher.doFinal(data, 16, data.length - 16);

            if (decrypted.length > 0) {
                int trim = 0;
                for (int i = decrypted.length - 1; i >= 0 && decrypted[i] == 0; i--)
                    trim++;

                if (trim > 0) {
                    byte[] newArray = new byte[decrypted.length - trim];
                    System.arraycopy(decrypted, 0, newArray, 0, decrypted.length - trim);
                    decrypted = newArray;
                }
            }
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
        return decrypted;
    }

    /**
     * The digits are lowercase, so bytesToHex always produces lowercase output.
     */
    final protected static char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * bytesToHex
     *
     * @param bytes Tab of byte wich need to be convert
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask undoes sign extension, so byte -1 becomes 255 and is written as "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * hexToBytes
     *
     * @param hex Hex wich need to be convert
     */
    public static byte[] hexToBytes(String hex) {
        // Returns null for null or a one-character string. A trailing odd character is ignored, so
        // "abc" gives a single byte 0xAB. Non-hex pairs throw NumberFormatException.
        if (hex == null) {
            return null;
        } else if (hex.length() < 2) {
            return null;
        } else {
            int l = hex.length() / 2;
            byte[] data = new byte[l];
            for (int i = 0; i < l; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return data;
        }
    }

    /**
     * padString
     *
     * @param source String
     */
    private static String padString(String source) {
        // Appends NUL characters up to the next multiple of 16 characters. A length of 3 gets 13
        // added; a length of 16 gets a full 16 added. It counts characters, not encoded bytes.
        char paddingChar = 0;
        int size = 16;
        int x = source.length() % size;
        int padLength = size - x;

        StringBuilder stringBuilder = new StringBuilder(padLength);
        for (int i = 0; i < padLength; i++) {
            stringBuilder.append(paddingChar);
        }

        return source + stringBuilder.toString();
    }
}

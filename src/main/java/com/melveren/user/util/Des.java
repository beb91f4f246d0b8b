/*
 * Encrypts and decrypts text with DES in CBC mode with PKCS5 padding, and carries the ciphertext
 * as Base64 text. The one-argument encrypt and decrypt use DES_KEY; the two-argument forms build
 * both key and IV from the same UTF-8 key bytes, so a round trip only works with the same key. Any
 * failure returns null instead of throwing. The hex helpers are not used on the cipher path.
 */
package com.melveren.user.util;

import android.util.Base64;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Des {

    public static final String DES_KEY = "CHANGEME";

    // 加密
    public static String encrypt(String _text) {
        return Des.encrypt(_text, DES_KEY);
    }

    public static String encrypt(String _text, String _key) {
        String _result = null;
        try {
            Cipher _cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // DESKeySpec takes the first 8 key bytes and throws on fewer, and the IV below must be
            // exactly 8 bytes, so any key that is not 8 UTF-8 bytes ends in a null result.
            DESKeySpec _dks = new DESKeySpec(_key.getBytes("UTF-8"));
            SecretKeyFactory _keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey _secretKey = _keyFactory.generateSecret(_dks);
            // the key bytes double as the IV
            AlgorithmParameterSpec _iv = new IvParameterSpec(_key.getBytes("UTF-8"));
            _cipher.init(Cipher.ENCRYPT_MODE, _secretKey, _iv);
            byte[] cipherText = _cipher.doFinal(_text.getBytes("UTF-8"));
            _result = Des.encodeBase64(cipherText);
        } catch (Exception e) {
        }
        return _result;
    }

    // 解密
    public static String decrypt(String _text) {
        return Des.decrypt(_text, DES_KEY);
    }

    public static String decrypt(String _text, String _key) {
        String _result = null;
        try {
            byte[] _pwd = Des.decodeBase64(_text);

            Cipher _cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            DESKeySpec _dks = new DESKeySpec(_key.getBytes("UTF-8"));
            SecretKeyFactory _keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey _secretKey = _keyFactory.generateSecret(_dks);

            AlgorithmParameterSpec _iv = new IvParameterSpec(_key.getBytes("UTF-8"));
            _cipher.init(Cipher.DECRYPT_MODE, _secretKey, _iv);

            byte[] cipherText = _cipher.doFinal(_pwd);
            _result = new String(cipherText);
        } catch (Exception e) {
        }
        return _result;
    }

    /**
     * Reads two hex digits per byte, e.g. "0aff" gives {0x0A, -1}; a trailing odd digit is
     * dropped, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] convertHexString(String ss) {
        byte ret[] = new byte[ss.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(ss.substring(2 * i, 2 * i + 2), 16);
        }
        return ret;
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; ++i) {
            // Masking with 0xFF stops sign extension, so -1 prints as "ff", and 5 is padded to
            // "05".
            String temp = Integer.toHexString(b[i] & 0xFF);
            if (temp.length() < 2)
                temp = "0" + temp;
            sb.append(temp);
        }
        return sb.toString();
    }

    public static String encodeBase64(byte[] input){
            // DEFAULT wraps long output and ends it with a newline; decodeBase64 accepts that form
            // back.
            return Base64.encodeToString(input, Base64.DEFAULT);

    }
    public static byte[] decodeBase64(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }
}

/*
 * Encrypts a string's UTF-8 bytes with AES in ECB mode with PKCS5 padding, using the given bytes
 * directly as the key. The key must be 16, 24 or 32 bytes long, or init throws.
 */
package app.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static byte[] encrypt(String content, byte[] rawKey) throws Exception {

        byte[] enCodeFormat = new SecretKeySpec(rawKey, "AES").getEncoded();
        SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");// 创建密码器

        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher.doFinal(content.getBytes("UTF-8"));
    }
}

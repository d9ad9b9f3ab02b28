/*
 * Encrypts and decrypts with DES in CBC mode with PKCS5 padding, and exchanges ciphertext as
 * Base64 text. One key string supplies both the DES key and the IV, so text is only recoverable
 * with the identical key. The encode methods return null on failure, decode rethrows, and
 * decodeValue returns an empty string.
 */
package mut.edp;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DESHelper {
    public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

    /**
     * DES算法，加密
     *
     * @param key
     *            加密的密钥
     * @param content
     *            待加密内容
     * @return 加密后内容的Base64字符串
     */
    public static String encode(String key, String content) {
        try {
            // UTF-8 is a standard charset that Java always supports, so this catch is only
            // reachable in theory; if it is reached, the method returns null.
            byte[] contentbytes = content.getBytes("UTF-8");
            return encode(key, contentbytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * DES算法，加密
     *
     * @param key
     *            加密密钥，长度不能够小于8位
     * @param contentbytes
     *            待加密内容的字节数组
     * @return 加密后内容的Base64字符串
     */
    public static String encode(String key, byte[] contentbytes) {
        try {
            // DESKeySpec uses the first eight key bytes and throws if there are fewer; that lands
            // in the catch and yields null.
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            // The IV is the first eight bytes of the key string itself, so decryption rebuilds it
            // from the same key.
            IvParameterSpec iv = new IvParameterSpec(key.getBytes(), 0, 8);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] doFinal = cipher.doFinal(contentbytes);
            // Base64.DEFAULT breaks long output into lines and ends it with a newline; trim
            // removes only the leading and trailing whitespace.
            return Base64.encodeToString(doFinal, Base64.DEFAULT).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * DES算法，解密
     *
     * @param key
     *            解密密钥，长度不能够小于8位
     * @param data
     *            待解密内容
     * @return 解密后的字节数组
     * @throws Exception
     *             异常
     */
    public static byte[] decode(String key, byte[] data) throws Exception {
        try {
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            IvParameterSpec iv = new IvParameterSpec(key.getBytes(), 0, 8);
            cipher.init(Cipher.DECRYPT_MODE, securekey, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any failure (short key, wrong key, bad padding) is rethrown wrapped, so callers deal
            // with a single exception type.
            throw new Exception(e);
        }
    }

    public static String decodeValue(String key, String value) {
        String result = "";
        byte[] content = null;
        try {
            // The Base64 text is decoded to bytes before decryption. Any failure, including
            // malformed Base64, leaves result as the empty string.
            content = DESHelper.decode(key, Base64.decode(value, Base64.DEFAULT));
            // new String(byte[]) decodes with the platform default charset.
            result = new String(content);
        } catch (Exception e) {
        }
        return result;
    }

}

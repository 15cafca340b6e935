package com.norrira.stcontrol;

import com.norrira.androidutils.utlis.M2MRandomUtils;
import com.norrira.androidutils.utlis.M2MStringUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptography of the lock protocol. A message is one AES block under a session key, which is the
 * 16-byte nonce encrypted with the LTK (a null nonce counts as 16 zero bytes). The MAC is the first
 * 4 bytes of HMAC-SHA256 under the LTK over ciphertext ‖ nonce. Failures return null (false).
 */
public class M2MBLEMessage {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static M2MBLEMessage Instance = null;

    public static synchronized M2MBLEMessage getInstance() {
        if (Instance == null) {
            Instance = new M2MBLEMessage();
        }
        return Instance;
    }

    private M2MBLEMessage() {
    }

    /**
     * Derives the 16-byte key of a password: the first half of its SHA-256.
     */
    public byte[] DKGen(String password) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF8)), 16);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] encryptMessage(byte[] plaintext, byte[] nonce, byte[] ltk) {
        return aes(Cipher.ENCRYPT_MODE, sessionKey(nonce, ltk), plaintext);
    }

    public byte[] decryptMessage(byte[] ciphertext, byte[] nonce, byte[] ltk) {
        return aes(Cipher.DECRYPT_MODE, sessionKey(nonce, ltk), ciphertext);
    }

    public byte[] calculateMac(byte[] ciphertext, byte[] nonce, byte[] ltk) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ltk, "HmacSHA256"));
            mac.update(ciphertext);
            mac.update(nonce == null ? new byte[16] : nonce);
            return Arrays.copyOf(mac.doFinal(), M2MBLEProtocol.MAC_LEN);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean validateMac(byte[] ciphertext, byte[] mac, byte[] nonce, byte[] ltk) {
        byte[] expected = calculateMac(ciphertext, nonce, ltk);
        return expected != null && mac != null && MessageDigest.isEqual(expected, mac);
    }

    /**
     * A new mobile key's LTK: the 16-byte nonce encrypted as a message without session nonce, so
     * decryptMessage(ltk, null, parentLtk) gives back the nonce.
     */
    public byte[] deriveNewMKey(byte[] nonce, byte[] ltk) {
        return encryptMessage(nonce, null, ltk);
    }

    public byte[] computeMD5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encrypts a shared mobile key text with a key derived from the lock address: hex of
     * IV ‖ AES-CBC ciphertext.
     */
    public String encryptmKey(String lockAddress, String plain) {
        try {
            byte[] iv = M2MRandomUtils.genRandomByteArray(16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DKGen(lockAddress), "AES"), new IvParameterSpec(iv));
            byte[] ct = cipher.doFinal(plain.getBytes(UTF8));
            byte[] out = Arrays.copyOf(iv, 16 + ct.length);
            System.arraycopy(ct, 0, out, 16, ct.length);
            return M2MStringUtils.byteArrayToHexString(out);
        } catch (Exception e) {
            return null;
        }
    }

    public String decryptmKey(String lockAddress, String cipherText) {
        try {
            byte[] in = M2MStringUtils.hexStringToByteArray(cipherText);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DKGen(lockAddress), "AES"),
                    new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] sessionKey(byte[] nonce, byte[] ltk) {
        return aes(Cipher.ENCRYPT_MODE, ltk, nonce == null ? new byte[16] : nonce);
    }

    private static byte[] aes(int mode, byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            return null;
        }
    }
}

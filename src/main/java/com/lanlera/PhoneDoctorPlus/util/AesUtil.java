/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key and IV that
 * init derives into static fields shared by every instance. Text becomes bytes as UTF-16LE in both
 * directions and ciphertext travels as Base64, so decrypt inverts encrypt once init has run.
 */
package com.lanlera.PhoneDoctorPlus.util;

import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.android.util.Base64;
import com.android.util.Base64DecoderException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    /**
     * Each holds a 16-byte MD5 digest: 16 bytes selects AES-128 and matches the 16-byte IV that
     * CBC needs. Both stay null until init succeeds.
     */
    private static byte[] keyData;
    private static byte[] ivData;

    private static MessageDigest messageDigest;

    // Key and IV bytes are the MD5 digests of these UTF-16LE strings.
    static private String KEY = "YOUR_AES_KEY";
    static private String IV = "PDPWebService";

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void init() {
        try {
            // digest resets the MessageDigest after each call, so the one instance yields the key
            // and IV digests independently.
            messageDigest = MessageDigest.getInstance("MD5");
            keyData = messageDigest.digest( KEY.getBytes( StandardCharsets.UTF_16LE ) );
            ivData = messageDigest.digest( IV.getBytes( StandardCharsets.UTF_16LE ) );
            Log.d("TAG", "init key");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("MessageDigest.getInstance(MD5)");
        }
    }

    public String encrypt(String plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // UTF-16LE gives two bytes per ASCII character, so abc becomes 6 bytes, padded to one
        // 16-byte block, which Base64 turns into 24 characters.
        byte[] input = plaintext.getBytes( StandardCharsets.UTF_16LE );
        Cipher cipher =  Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyData, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivData));
        byte[] result = cipher.doFinal(input);
        return  Base64.encode(result);
    }

    public String decrypt(String cipherText) throws Base64DecoderException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] input = Base64.decode(cipherText);
        Cipher cipher =  Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyData, "AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivData));
        byte[] result = cipher.doFinal(input);

        // Must match the encoding in encrypt; a wrong key or IV, or damaged input, usually shows
        // up as BadPaddingException from doFinal.
        return new String(result, StandardCharsets.UTF_16LE);
    }
}

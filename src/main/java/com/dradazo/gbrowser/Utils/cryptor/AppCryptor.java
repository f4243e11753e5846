/*
 * Pairs an EnCryptor and a DeCryptor built on the same Android Keystore alias and AES/GCM
 * transformation. The constructor creates both; if either construction throws, it logs the error
 * and leaves that field null. encryptInfo encrypts text and only logs the Base64 result.
 * decryptInfo decrypts the ciphertext and IV the EnCryptor last kept, so it works on the latest
 * encryptInfo input of this instance, or on the empty input encrypted at construction.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AppCryptor {
    private static final String TAG = AppCryptor.class.getSimpleName();
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * AES in GCM mode with no padding; GCM handles input of any length.
     */
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/" +
            KeyProperties.BLOCK_MODE_GCM + "/" +
            KeyProperties.ENCRYPTION_PADDING_NONE;
    /**
     * Both helpers receive this alias, so they address the same Keystore entry.
     */
    private static final String SAMPLE_ALIAS = "du12u-01ALIAS";
    private EnCryptor enCryptor;
    private DeCryptor deCryptor;

    public AppCryptor() {
        try {
            enCryptor = new EnCryptor(TRANSFORMATION, ANDROID_KEY_STORE, SAMPLE_ALIAS);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException |
                 InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException |
                 IllegalBlockSizeException e) {
            Log.e(TAG, "AppCryptor() new EnCryptor Result: " + e.getMessage(), e);
        }

        try {
            deCryptor = new DeCryptor(TRANSFORMATION, ANDROID_KEY_STORE, SAMPLE_ALIAS);
        } catch (CertificateException | NoSuchAlgorithmException |
                 KeyStoreException | IOException e) {
            Log.e(TAG, "AppCryptor() new deCryptor Result: " + e.getMessage(), e);
        }
    }

    /**
     * Returns "" when a checked exception is caught. Otherwise it passes through decryptData's own
     * result, which the log line allows to be null.
     */
    public String decryptInfo() {
        String decryptedInfo = "";

        try {
            decryptedInfo = deCryptor.decryptData(enCryptor.getEncryption(), enCryptor.getIv());
            Log.d(TAG, "decryptInfo() decryptResult length: " + (decryptedInfo == null ? 0 : decryptedInfo.length()));
        } catch (UnrecoverableEntryException | NoSuchAlgorithmException | KeyStoreException | NoSuchPaddingException | InvalidKeyException e) {
            Log.e(TAG, "decryptInfo() called with: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return decryptedInfo;
    }

    /**
     * The ciphertext replaces the previous one kept inside enCryptor and is only logged here;
     * decryptInfo reads it back from there.
     */
    public void encryptInfo(String info) {
        try {
            byte[] encryptedInfo = enCryptor.encryptText(info);
            Log.d(TAG, "encryptInfo() encryptedInfo: " + Base64.encodeToString(encryptedInfo, Base64.DEFAULT));
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException |
                 InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(TAG, "encryptInfo() called with: " + e.getMessage(), e);
        }
    }
}

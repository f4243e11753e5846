/*
 * Encrypts and decrypts strings with AES-GCM, keeping the AES key wrapped by an RSA key pair in
 * the Android Keystore. On construction, when the alias is absent, it creates the RSA pair,
 * generates a random 16-byte AES key, RSA-encrypts that key and stores it through KeyStoreSpUtil.
 * Each encrypt call writes a new IV to KeyStoreSpUtil, and decrypt reads that single stored IV, so
 * only the most recently encrypted value can be decrypted. Both public methods log any exception
 * and return "" in that case.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreUtil {
    private final static String TAG = KeyStoreUtil.class.getSimpleName();
    private final static String KEYSTORE_PROVIDER = "AndroidKeyStore";
    /**
     * The hyphen is removed before "ALIAS" is appended, giving du12u01ALIAS.
     */
    private final static String KEYSTORE_ALIAS = "du12u-01".replace("-", "") + "ALIAS";
    private final static String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private final static String AES_MODE = "AES/GCM/NoPadding";
    private KeyStore keyStore;
    private KeyStoreSpUtil keyStoreSpUtil;

    /**
     * Exceptions from loading the keystore or creating keys are printed and swallowed, so an
     * instance can exist with keyStore null or without a stored AES key. encrypt and decrypt then
     * return "".
     */
    public KeyStoreUtil(Context context, KeyStoreSpUtil keyStoreSpUtil) {
        try {
            this.keyStoreSpUtil = keyStoreSpUtil;
            keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);

            // When the alias already exists, the stored AES key and IV are reused as they are.
            if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
                // Clears the IV of any older key; encryptAES stores a new one with each
                // encryption.
                keyStoreSpUtil.setIV("");
                // 1. Generate a key to decrypt AES key
                genKeyStoreKey(context);
                // 2. Generate a AES key to decrypt text
                genAESKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void genKeyStoreKey(Context context) throws Exception {
        generateRSAKey_AboveApi23();
    }

    /**
     * Creates the RSA pair in the Keystore under KEYSTORE_ALIAS. It allows PKCS#1 encryption
     * padding to match RSA_MODE, which encryptRSA and decryptRSA use.
     */
    private void generateRSAKey_AboveApi23() throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(
                                KeyProperties.DIGEST_SHA256,
                                KeyProperties.DIGEST_SHA512
                        )
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .build();
        keyPairGenerator.initialize(keyGenParameterSpec);
        keyPairGenerator.generateKeyPair();
    }

    private void generateRSAKey_BelowApi23(Context context) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.YEAR, 30);
        AlgorithmParameterSpec algorithmParameterSpec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEYSTORE_ALIAS)
                .setSubject(new X500Principal("CN=" + KEYSTORE_ALIAS))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(startDate.getTime())
                .setEndDate(endDate.getTime())
                .build();

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        keyPairGenerator.initialize(algorithmParameterSpec);
        keyPairGenerator.generateKeyPair();
    }

    /**
     * Returns Base64 ciphertext encoded with DEFAULT flags, so it may contain line breaks. An
     * empty result means encryption failed.
     */
    public String encrypt(String data) {
        String encryptedData = "";

        try {
            encryptedData = encryptAES(data);
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }

        return encryptedData;
    }

    /**
     * Returns "" on any failure. That includes a stored IV that does not belong to this
     * ciphertext, which GCM rejects in doFinal.
     */
    public String decrypt(String encryptedData) {
        String decryptedData = "";

        try {
            decryptedData = decryptAES(encryptedData);
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }

        return decryptedData;
    }

    private String encryptRSA(byte[] data) throws Exception {
        // Wrapping needs only the public key, taken from the certificate the Keystore holds for
        // the pair.
        PublicKey publicKey = keyStore.getCertificate(KEYSTORE_ALIAS).getPublicKey();
        Cipher inputCipher = Cipher.getInstance(RSA_MODE);
        inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] rsaEncryptedByte = inputCipher.doFinal(data);
        return Base64.encodeToString(rsaEncryptedByte, Base64.DEFAULT);
    }

    private byte[] decryptRSA(String encryptedData) throws Exception {
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEYSTORE_ALIAS, null);
        Cipher outputCipher = Cipher.getInstance(RSA_MODE);
        outputCipher.init(Cipher.DECRYPT_MODE, privateKey);
        return outputCipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT));
    }

    /**
     * 16 random bytes give an AES-128 key. It is stored only in RSA-encrypted, Base64 form, and
     * getAESKey unwraps it on each use.
     */
    private void genAESKey() throws Exception {
        byte[] aesKey = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(aesKey);

        String encryptedKey = encryptRSA(aesKey);

        keyStoreSpUtil.setAESKey(encryptedKey);
    }

    private String encryptAES(String plainText) throws Exception {
        // A fresh 12-byte GCM nonce for each encryption, stored beside the one encrypted value for
        // decryptAES.
        keyStoreSpUtil.setIV(Base64.encodeToString(new SecureRandom().generateSeed(12), Base64.DEFAULT));
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // getIV reads back the value stored just above, so this cipher uses the new nonce.
        cipher.init(Cipher.ENCRYPT_MODE, getAESKey(), new IvParameterSpec(getIV()));
        byte[] encryptedData = cipher.doFinal(plainText.getBytes());
        return Base64.encodeToString(encryptedData, Base64.DEFAULT);
    }

    private String decryptAES(String encryptedData) throws Exception {
        // Expects text produced by encryptAES. doFinal checks the GCM tag at its end and throws if
        // the key, the IV or the data differ.
        byte[] encryptedBytes = Base64.decode(encryptedData.getBytes(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.DECRYPT_MODE, getAESKey(), new IvParameterSpec(getIV()));
        byte[] decryptedData = cipher.doFinal(encryptedBytes);

        // Decodes with the platform default charset, matching the getBytes call in encryptAES.
        return new String(decryptedData);
    }

    /**
     * Decodes the IV that encryptAES stored most recently.
     */
    private byte[] getIV() {
        return Base64.decode(keyStoreSpUtil.getIV(), Base64.DEFAULT);
    }

    /**
     * Unwraps the stored AES key with the RSA private key on every encryption and decryption; this
     * class never caches the unwrapped key.
     */
    private SecretKeySpec getAESKey() throws Exception {
        String aesKeyStored = keyStoreSpUtil.getAESKey();
        byte[] decryptedAESKey = decryptRSA(aesKeyStored);
        return new SecretKeySpec(decryptedAESKey, AES_MODE);
    }
}

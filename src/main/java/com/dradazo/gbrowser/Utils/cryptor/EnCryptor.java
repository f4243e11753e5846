/*
 * Encrypts text with an AES key generated in the Android Keystore under the given alias. It keeps
 * the latest ciphertext and IV, which callers read through getEncryption and getIv. The
 * constructor already runs one encryption of empty input, so both fields are set before
 * encryptText is called. Each encryption calls getSecretKey, which generates a new key under the
 * alias, and the cipher supplies a fresh IV every time.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * This class provides the functionality to cipher text.
 */
public class EnCryptor {
    private static final String TAG = EnCryptor.class.getSimpleName();
    private Cipher cipher;
    private String androidKeyStore, transformation, alias;
    private byte[] encryption, iv;

    EnCryptor(String transformation, String androidKeyStore, String alias) throws
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {
        this.transformation = transformation;
        this.androidKeyStore = androidKeyStore;
        this.alias = alias;

        cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        iv = cipher.getIV();
        // With no input, doFinal returns only the GCM authentication tag, so encryption holds a
        // tag-only ciphertext until encryptText runs.
        encryption = cipher.doFinal();
    }

    byte[] encryptText(String textToEncrypt) throws BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            InvalidAlgorithmParameterException,
            InvalidKeyException {

        cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        // The IV is read after init because the Keystore cipher generates it there. Decryption
        // needs this exact IV together with the ciphertext stored below.
        iv = cipher.getIV();

        encryption = cipher.doFinal(textToEncrypt.getBytes(StandardCharsets.UTF_8));

        return encryption;
    }

    /**
     * Generates a new key on each call rather than loading an existing one. The key is configured
     * for GCM without padding so that it matches the transformation passed to Cipher.getInstance.
     */
    private SecretKey getSecretKey() throws NoSuchAlgorithmException,
            NoSuchProviderException,
            InvalidAlgorithmParameterException {

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore);

        keyGenerator.init(
                new KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());

        return keyGenerator.generateKey();
    }

    /**
     * Returns the field's own array, not a copy, and the next encryption replaces it.
     */
    byte[] getEncryption() {
        return encryption;
    }

    byte[] getIv() {
        return iv;
    }
}

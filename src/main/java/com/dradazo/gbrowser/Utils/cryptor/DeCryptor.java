/*
 * Decrypts GCM ciphertext with a secret key held in the named key store. The constructor loads the
 * store once. Each decryptData call builds a new Cipher, takes the key entry under the alias and
 * returns the plaintext decoded as UTF-8.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * This class provides the functionality to decipher text with the key kept under alias.
 */
public class DeCryptor {
    private final KeyStore keyStore;
    private final String transformation, alias;

    /**
     * Package-private, so only classes in this package create it. load(null) opens a
     * provider-backed store such as AndroidKeyStore with no stream or password.
     */
    DeCryptor(String transformation, String androidKeyStore, String alias) throws
            CertificateException,
            NoSuchAlgorithmException,
            KeyStoreException,
            IOException {
        this.transformation = transformation;
        this.alias = alias;
        keyStore = KeyStore.getInstance(androidKeyStore);
        keyStore.load(null);
    }

    String decryptData(final byte[] encryptedData, final byte[] encryptionIv) throws
            UnrecoverableEntryException,
            NoSuchAlgorithmException,
            KeyStoreException,
            NoSuchPaddingException,
            InvalidKeyException,
            IllegalBlockSizeException,
            BadPaddingException,
            InvalidAlgorithmParameterException {
        // A new Cipher is made per call because a Cipher keeps state between init and doFinal.
        final Cipher cipher = Cipher.getInstance(transformation);
        // The entry is cast to SecretKeyEntry, and an absent alias makes getEntry return null. The
        // 128-bit tag length and the IV must be the ones used when the data was encrypted.
        cipher.init(Cipher.DECRYPT_MODE,
                ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey(),
                new GCMParameterSpec(128, encryptionIv));
        // doFinal checks the GCM tag and throws a BadPaddingException (AEADBadTagException) when
        // the data, IV or key do not match, so no partial plaintext is returned.
        return new String(cipher.doFinal(encryptedData), StandardCharsets.UTF_8);
    }
}

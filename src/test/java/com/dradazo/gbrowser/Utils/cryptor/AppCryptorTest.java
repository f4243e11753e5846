/*
 * Checks that a login string survives a round trip through AppCryptor under Robolectric. Once the
 * key store provider is registered, the text given to encryptInfo comes back unchanged from
 * decryptInfo, separator and space included.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import static org.junit.Assert.assertEquals;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCryptorTest {

    @Test
    public void decryptInfoGivesBackWhatEncryptInfoTook() {
        AndroidKeyStoreProvider.register();
        AppCryptor cryptor = new AppCryptor();
        cryptor.encryptInfo("account|pass word");
        assertEquals("account|pass word", cryptor.decryptInfo());
    }
}

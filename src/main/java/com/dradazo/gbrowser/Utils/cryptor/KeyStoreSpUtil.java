/*
 * Wraps one private SharedPreferences file with a getter and a setter for each stored string. Each
 * setter writes with apply, so later getters see the value at once while the disk write finishes
 * in the background.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences holding the IV, the RSA-wrapped AES key and the encrypted login info; an
 * absent value reads as "".
 */
public class KeyStoreSpUtil {
    /**
     * Renaming this file or any of the keys below leaves values already written under the old
     * names unread, so the getters return "".
     */
    private static final String SP_NAME = "KeyStoreSp";
    private static final String KEY_IV = "iv";
    private static final String KEY_AES_KEY = "aes_key";
    private static final String KEY_INPUT = "input";
    private final SharedPreferences sharedPreferences;

    public KeyStoreSpUtil(Context context) {
        sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public String getIV() {
        return sharedPreferences.getString(KEY_IV, "");
    }

    public void setIV(String iv) {
        sharedPreferences.edit().putString(KEY_IV, iv).apply();
    }

    public String getAESKey() {
        return sharedPreferences.getString(KEY_AES_KEY, "");
    }

    public void setAESKey(String aesKey) {
        sharedPreferences.edit().putString(KEY_AES_KEY, aesKey).apply();
    }

    public String getInput() {
        return sharedPreferences.getString(KEY_INPUT, "");
    }

    public void setInput(String input) {
        sharedPreferences.edit().putString(KEY_INPUT, input).apply();
    }
}

/*
 * Stores string values in a private SharedPreferences file. Each value is encrypted with one
 * AES-GCM key held in the Android Keystore under an alias built from the package name. put
 * encrypts with a fresh IV and saves "iv:ciphertext". get reverses this, and on any failure it
 * deletes the entry and returns "". get and put are synchronized on the instance, and either one
 * creates the key on first use.
 */
package com.dorlavan.buyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore {
    private final String alias;
    private final SharedPreferences preferences;

    SecureStore(Context context) {
        preferences = context.getSharedPreferences("buyer_secure", Context.MODE_PRIVATE);
        alias = context.getPackageName() + ".storage";
    }

    private SecretKey key() throws Exception {
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        // The key is generated once per alias and reused for every later value. If it is replaced,
        // earlier entries fail to decrypt, and get removes each one as it is read.
        if (!keystore.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keystore.getKey(alias, null);
    }

    synchronized String get(String name) {
        String encoded = preferences.getString(name, "");
        // A missing entry and a stored empty string both read as "", so callers cannot tell them
        // apart.
        if (encoded.isEmpty()) return "";
        try {
            String[] parts = encoded.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception error) {
            // Corrupt data or a failed GCM tag check removes the entry, so later reads return ""
            // at once instead of failing again.
            preferences.edit().remove(name).apply();
            return "";
        }
    }

    synchronized void put(String name, String value) {
        // The limit counts UTF-16 chars, not encoded bytes.
        if (value.length() > 1024 * 1024) throw new IllegalArgumentException("Stored value too large");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // Stored as "<base64 iv>:<base64 ciphertext>"
            String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            preferences.edit().putString(name, encoded).apply();
        } catch (Exception error) {
            throw new IllegalStateException("无法安全保存登录状态");
        }
    }

    void remove(String name) {
        preferences.edit().remove(name).apply();
    }
}

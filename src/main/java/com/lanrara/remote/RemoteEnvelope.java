package com.lanrara.remote;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Hybrid encryption for the device: a fresh AES-256-GCM key encrypts the data, and that key is
 * wrapped with the device's RSA public key, since a whole account does not fit in one RSA block.
 */
public final class RemoteEnvelope {
    private RemoteEnvelope() {}

    /**
     * The key is X.509 SubjectPublicKeyInfo as PEM or bare base64; whitespace is ignored. The
     * OAEP parameters are spelled out because Java's default MGF1 hash is SHA-1, not SHA-256.
     */
    public static String encrypt(JsonObject data, String publicKey) throws Exception {
        // Strips the PEM armour and every whitespace character, so both wrapped PEM and bare
        // base64 decode. Any other text fails in the decoder or the key factory, and that
        // exception reaches the caller.
        String base64 = publicKey.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));

        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey aes = generator.generateKey();
        // The AES key and the 12-byte GCM nonce are both fresh on every call, so no key and nonce
        // pair is ever used twice.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, aes, new GCMParameterSpec(128, iv));
        // doFinal appends the 128-bit tag, so "data" is the ciphertext followed by 16 tag bytes.
        byte[] sealed = gcm.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        // Only the raw 32-byte AES key goes through RSA. That is far below the OAEP-SHA-256 limit
        // of 190 bytes for a 2048-bit key.
        byte[] wrapped = rsa.doFinal(aes.getEncoded());

        Base64.Encoder b64 = Base64.getEncoder();
        JsonObject envelope = new JsonObject();
        // The reader must use these same OAEP and GCM parameters, as ModTest.decrypt does.
        envelope.addProperty("alg", "RSA-OAEP-256+A256GCM");
        envelope.addProperty("key", b64.encodeToString(wrapped));
        envelope.addProperty("iv", b64.encodeToString(iv));
        envelope.addProperty("data", b64.encodeToString(sealed));
        return envelope.toString();
    }
}

/*
 * Seals an account with RemoteEnvelope for a PEM key whose base64 is split across lines, checks
 * that ModTest.decrypt gives back the same JSON, and that text which is no key is refused with an
 * exception.
 */
package com.lanrara.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class RemoteEnvelopeTest {
    @Test
    void encryptsForThePemKeyAndRefusesTextThatIsNoKey() throws Exception {
        JsonObject account = ModTest.json("{\"id\":\"x\",\"profile\":\"Çiğdem\",\"password\":\"gizli\"}");
        // The MIME encoder breaks lines every 76 characters, so the whitespace removal in encrypt
        // is exercised.
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(ModTest.DEVICE_KEY.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
        String envelope = RemoteEnvelope.encrypt(account, pem);
        assertEquals("RSA-OAEP-256+A256GCM", ModTest.json(envelope).get("alg").getAsString());
        assertEquals(account, ModTest.decrypt(envelope, ModTest.DEVICE_KEY.getPrivate()));
        assertThrows(Exception.class, () -> RemoteEnvelope.encrypt(account, "anahtar değil"));
    }
}

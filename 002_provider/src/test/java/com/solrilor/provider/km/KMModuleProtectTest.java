/*
 * Starts the fixture with an empty slot and protect=module, makes a Blowfish secret key and an RSA
 * pair through the provider, and checks that neither key has a card set and that both still work:
 * the Blowfish key encrypts and decrypts, and an RSA signature verifies.
 */
package com.solrilor.provider.km;

import static com.solrilor.provider.km.KMSupport.P;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrilor.provider.ModuleFixture;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyGenerator;

import org.junit.Test;

/** -Dprotect=module: new keys are protected by the module key, so no card is needed in the slot. */
public class KMModuleProtectTest {
    @Test
    public void moduleProtectedKeysNeedNoCard() throws Exception {
        System.setProperty("protect", "module");
        ModuleFixture.start("empty", false);
        KMKey k = (KMKey) KeyGenerator.getInstance("Blowfish", P).generateKey();
        KeyPair rsa = KeyPairGenerator.getInstance("RSA", P).generateKeyPair();
        // A null card set is how this test tells that a key is not card-set protected; with slot 0
        // empty, KMSlotAndModuleTest expects a card-set key to be refused.
        assertNull(k.getKey().getCardSet());
        assertNull(((KMKey) rsa.getPrivate()).getKey().getCardSet());
        KMKeyGeneratorTest.assertRoundTrip("Blowfish", "Blowfish/CBC/PKCS5Padding", (java.security.Key) k);
        assertTrue(KMKeyGeneratorTest.verify("SHA1withRSA", rsa.getPublic(), P, KMKeyGeneratorTest.sign("SHA1withRSA", rsa.getPrivate())));
    }
}

/*
 * Checks that the provider refuses to make keys when the card or module it needs is absent,
 * matching both the exception type and its exact message.
 */
package com.solrilor.provider.km;

import static com.solrilor.provider.km.KMSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrilor.provider.ModuleFixture;
import com.solrilor.provider.nCBadStateException;

import java.security.KeyPairGenerator;

import javax.crypto.KeyGenerator;

import org.junit.BeforeClass;
import org.junit.Test;

/** solriLorKM's checks before it makes a key: slot 0 is empty here. */
public class KMSlotAndModuleTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once for both tests, and the slot stays empty throughout, so the AES generation
        // below has no card to protect its key with.
        ModuleFixture.start("empty", false);
    }

    @Test
    public void keyGenerationNeedsACardInTheSlot() throws Exception {
        try {
            KeyGenerator.getInstance("AES", P).generateKey();
            fail("made a card-set key with no card in the slot");
        } catch (nCBadStateException e) {
            assertEquals("There is no card in the slot.", e.getMessage());
        }
    }

    @Test
    public void anUnknownModuleIsRefused() throws Exception {
        // The fixture is expected to have no module 7. The finally block clears the property so it
        // cannot reach the other test, because JUnit does not fix the order of tests.
        System.setProperty("module", "7");
        try {
            KeyPairGenerator.getInstance("RSA", P).generateKeyPair();
            fail("made a key on module 7");
        } catch (nCBadStateException e) {
            assertEquals("Cannot find module.", e.getMessage());
        } finally {
            System.clearProperty("module");
        }
    }
}

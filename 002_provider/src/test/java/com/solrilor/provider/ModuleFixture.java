package com.solrilor.provider;

import com.solrilor.provider.km.solriLorKM;
import com.solrilor.stubs.ModuleServer;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

/**
 * Starts the module stand-in in the test JVM and installs the provider as users do. Each test
 * class runs in a JVM of its own, so it may choose the card in slot 0 and strict mode.
 */
public final class ModuleFixture {
    public static final String PASSPHRASE = "secret";
    public static ModuleServer server;
    public static File world;

    private ModuleFixture() {}

    /** An operator card with a passphrase in slot 0, not strict. */
    public static void start() throws Exception {
        start("operator:test:" + PASSPHRASE, false);
    }

    public static void start(String slot0, boolean strict) throws Exception {
        if (server != null)
            return;
        File state = Files.createTempDirectory("module-state").toFile();
        world = Files.createTempDirectory("kmdata").toFile();
        server = ModuleServer.start(0, state, slot0, strict);
        System.setProperty("moduleport", Integer.toString(server.getPort()));
        System.setProperty("kmdata", world.getPath());
        Security.addProvider(new solriLorKM());
    }
}

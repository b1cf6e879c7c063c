package com.elmenix.ac130;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import standin.Host;
import standin.Out;

/** The stand-in host with the mod loaded, once per test JVM (each test class runs in its own), in a fresh game folder. */
public final class TestHost {
    private static Host host;

    private TestHost() {
    }

    public static synchronized Host get() {
        if (host == null) {
            Out.echo = false;
            try {
                host = new Host(Files.createTempDirectory("ac130-run"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Out.take();
        }
        return host;
    }
}

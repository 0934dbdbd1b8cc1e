/*
 * hev-socks5-tunnel: reads the TUN and hands its traffic to the core's local SOCKS inbound. Its
 * native library is optional; without it the core reads the TUN itself.
 */
package com.garmeza.app.vpn;

import java.io.File;
import java.io.IOException;

import unnamed.FileText;
import unnamed.LazyValue;

public final class HevTunnel {
    /* Null once the native library loaded, else why it did not. */
    public static final LazyValue loadError = new LazyValue(() -> {
        try {
            System.loadLibrary("hev-socks5-tunnel");
            return null;
        } catch (Throwable e) {
            return e;
        }
    });

    private static native int nativeStart(String configPath, int tunFd, boolean processLookup);

    private static native void nativeStop();

    /* Writes the YAML config to file and starts the tunnel on the TUN fd with it. */
    public static void start(File file, String yaml, int tunFd, boolean processLookup) throws IOException {
        FileText.write(file, yaml);
        int result = nativeStart(file.getAbsolutePath(), tunFd, processLookup);
        if (result != 0) {
            throw new IllegalStateException("hev-socks5-tunnel did not start (" + result + ")");
        }
    }

    public static void stop() {
        if (loadError.getValue() == null) {
            nativeStop();
        }
    }
}

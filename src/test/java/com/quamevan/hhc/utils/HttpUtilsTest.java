/*
 * Runs HttpUtils.downloadFileContent against a local JDK HttpServer that serves 2048 fixed random
 * bytes into a buffer of exactly that size, and checks that all of them arrive.
 */
package com.quamevan.hhc.utils;

import static org.junit.Assert.assertArrayEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;

import org.junit.Test;

public class HttpUtilsTest {

    /** A firmware exactly the buffer's size comes whole, the chunk that fills the buffer included. */
    @Test
    public void downloadFillsTheWholeBuffer() throws Exception {
        byte[] firmware = new byte[2048];
        // The fixed seed gives the same bytes on each run.
        new Random(17).nextBytes(firmware);
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/soft.bin", ex -> {
            // Declares the exact length, so the client gets a complete 2048-byte body.
            ex.sendResponseHeaders(200, firmware.length);
            ex.getResponseBody().write(firmware);
            ex.close();
        });
        server.start();
        try {
            byte[] buff = new byte[firmware.length];
            int n = HttpUtils.downloadFileContent("http://127.0.0.1:" + server.getAddress().getPort() + "/soft.bin", buff);
            // Comparing only the first n bytes still fails when n falls short, since the lengths
            // then differ.
            assertArrayEquals(firmware, java.util.Arrays.copyOf(buff, n));
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            server.stop(0);
        }
    }
}

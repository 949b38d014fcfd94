/*
 * Binds a socket to port 0 so the OS picks a free port, returns that number after the socket
 * closes, and rethrows bind failures as unchecked.
 */
package com.browserstack.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

public class GetAvailablePort {
    public static int findAvailablePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

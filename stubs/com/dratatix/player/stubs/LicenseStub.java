// Stand-in for the licence server: it refuses every call LicenseClient makes.
package com.dratatix.player.stubs;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the licence server (LicenseClient) that refuses every call: each endpoint the
 * client uses answers HTTP 403 with {"error":"refused","server_time":...}; any other path
 * (the trailer page included) is 404. Listens on the fixed port 127.0.0.1:18798, which the
 * system properties innova.license.base (http://127.0.0.1:18798/v1) and innova.trailer.page
 * (http://127.0.0.1:18798/trailer?v=) name.
 */
public final class LicenseStub {

    public static final int PORT = 18798;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private final MockWebServer server = new MockWebServer();

    /** Starts the server and returns BASE. */
    public String start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), PORT);
        return BASE;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private static MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String method = expectedMethod(path);
        if (method == null) return new MockResponse().setResponseCode(404);
        if (!method.equals(request.getMethod())) return new MockResponse().setResponseCode(405);
        return new MockResponse().setResponseCode(403)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody("{\"error\":\"refused\",\"server_time\":" + System.currentTimeMillis() / 1000 + "}");
    }

    /** The method LicenseClient uses on path, or null for a path it never calls. */
    private static String expectedMethod(String path) {
        switch (path) {
            case "/v1/devices/register":
            case "/v1/license/validate-account":
            case "/v1/license/qualify-source":
            case "/v1/license/activate-key":
                return "POST";
            case "/v1/license/status":
            case "/v1/devices/playlists":
                return "GET";
            default:
                return null;
        }
    }
}

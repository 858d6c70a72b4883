/*
 * Runs HttpTask end to end against a JDK HttpServer on the loopback address. Each request goes
 * through the task's background work, and its result comes back through the callback on the main
 * looper. The server's three paths echo the method and body, send a body in ISO-8859-1, and answer
 * 404 with no body.
 */
package com.evrarel.frame.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** HttpTask -> HttpHelper -> HttpSender against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start, so
        // tests never clash on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Copies the request body until read returns no more bytes.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            // The reply is the method, a colon and the body, e.g. "POST:a=1&b=2", so one handler
            // checks both the verb and the form encoding.
            byte[] answer = (exchange.getRequestMethod() + ":" + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.createContext("/latin", exchange -> {
            byte[] answer = "café".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 means no response body is sent.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String run(HttpRequest request) throws Exception {
        final String[] got = new String[1];
        HttpTask task = new HttpTask();
        task.execute(new HttpCallback() {
            @Override
            public void onResponse(String resultJson) {
                got[0] = resultJson;
            }

            @Override
            public HttpRequest getRequest() {
                return request;
            }
        });
        // get waits for the background part. The callback arrives on the main looper, which
        // Robolectric runs only when idled, so got is read after both.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    private static NameValuePair pair(String name, String value) {
        return new NameValuePair() {
            public String getName() { return name; }
            public String getValue() { return value; }
        };
    }

    @Test
    public void getWithoutParamsAndFormPostWithParams() throws Exception {
        // A request with no params and a null charset is expected to go out as GET with an empty
        // body.
        assertEquals("GET:", run(new HttpRequest(base + "/echo", null)));

        HttpRequest post = new HttpRequest(base + "/echo", "UTF-8");
        post.params.add(pair("a", "1"));
        post.params.add(pair("b", "2"));
        assertEquals("POST:a=1&b=2", run(post));

        // The response bytes are ISO-8859-1, so the request's charset must be used in decoding to
        // get é back.
        assertEquals("café", run(new HttpRequest(base + "/latin", "ISO-8859-1")));
    }

    @Test
    public void nonOkAnswerGives404() throws Exception {
        assertEquals("404", run(new HttpRequest(base + "/missing", null)));
    }
}

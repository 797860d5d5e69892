package com.google.appinventor.components.runtime.embark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.appinventor.components.runtime.util.YailList;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAPITest {
    private final UserScreen screen = UserScreen.create();
    private final WebAPI web = new WebAPI(screen);
    /** Each request the server got, as its method, a space and its body. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Answers the method and the form fields of the body as a JSON object. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + body);
            StringBuilder reply = new StringBuilder("{\"method\":\"" + exchange.getRequestMethod() + "\"");
            for (String field : body.isEmpty() ? new String[0] : body.split("&")) {
                String[] pair = URLDecoder.decode(field, StandardCharsets.UTF_8).split("=", 2);
                reply.append(',').append(JSONObject.quote(pair[0])).append(':').append(JSONObject.quote(pair[1]));
            }
            byte[] bytes = reply.append(",\"x\":[1]}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        web.SetUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static YailList list(Object... items) {
        return YailList.makeList(Arrays.asList(items));
    }

    @Test
    public void postSendsTheFormAndTheTemplateKeepsItsKeys() throws Exception {
        web.setRequestbody(list(list("name", "Li Lei"), list("age", "3")));
        web.doPostRequest();
        Object[] result = screen.await(web, "GotResult");
        assertEquals("POST name=Li+Lei&age=3", requests.get(0));
        assertEquals("Li Lei", new JSONObject((String) result[0]).getString("name"));
        assertEquals(200, result[1]);
        assertEquals("application/json", result[2]);

        web.setResultTemplate(list("name", "age"));
        web.doPostRequest();
        assertEquals("{\"name\":\"Li Lei\",\"age\":\"3\"}", screen.await(web, "GotResult")[0]);

        web.setRequestbody(list(list("name", "Li \"Lei\"")));
        web.setResultTemplate(list("name", list("x")));
        web.doPostRequest();
        assertEquals("{\"name\":\"Li \\\"Lei\\\"\",\"x\":[1]}", screen.await(web, "GotResult")[0]);
        web.setResultTemplate(list("age"));
        web.doPostRequest();
        assertEquals(1105, screen.await(screen, "ErrorOccurred")[2]);
    }

    @Test
    public void getAndPostWithoutRequestbody() throws Exception {
        web.doGetRequest();
        assertEquals(200, screen.await(web, "GotResult")[1]);
        web.doPostRequest();
        assertEquals(200, screen.await(web, "GotResult")[1]);
        assertEquals(Arrays.asList("GET ", "POST "), requests);
    }

    @Test
    public void badUrlOrNoServerRaisesAnErrorAndBadRowPostsNoBody() throws Exception {
        String url = web.GetUrl();
        web.SetUrl("not a url");
        web.doPostRequest();
        assertEquals(1109, screen.await(screen, "ErrorOccurred")[2]);
        web.SetUrl("http://127.0.0.1:1/api");
        web.doGetRequest();
        assertArrayEquals(new Object[] {web, "doGetRequest", 1101, "http://127.0.0.1:1/api"}, screen.await(screen, "ErrorOccurred"));
        assertTrue(requests.isEmpty());

        web.SetUrl(url);
        web.setRequestbody(list(list("name")));
        web.doPostRequest();
        assertArrayEquals(new Object[] {web, "doPostRequest", 1113, "1"}, screen.await(screen, "ErrorOccurred"));
        screen.await(web, "GotResult");
        assertEquals(Arrays.asList("POST "), requests);
    }

    @Test
    public void uriEncodeIsUtf8FormEncoding() {
        assertEquals("a+b%26c%3Dd%2F%C3%A9", web.UriEncode("a b&c=d/é"));
    }
}

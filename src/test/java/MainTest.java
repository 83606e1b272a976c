/*
 * Runs Main end to end against two local HttpServers. A fake reader answers in the pisprava
 * callback shape, and a fake web service keeps the last request it received. Static fields decide
 * what the fakes answer and hold what they received. reset restores them before each test, while
 * the servers are started once for the whole class. The tests check the number of polls, the path
 * and headers of the request, the JSON fields sent, and that main returns when the reader or the
 * service fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program against a reader and a web service faked on the ports of
 * src/test/resources/config.properties (scanner.timeout=2).
 */
public class MainTest {
    /**
     * By default the reader returns this record. Type P with HR should map to 028, F to Ž, and
     * 1990-12-31 to 31.12.1990.
     */
    private static final String DOCUMENT = "{\"FirstName\": \"Ivo\", \"LastName\": \"Kovač\", \"IDNumber\": \"987\","
            + " \"ISO_A2\": \"HR\", \"_DocumentType\": \"P\", \"BirthDate\": \"1990-12-31\", \"Gender\": \"F\"}";
    private static HttpServer reader;
    private static HttpServer webService;

    /**
     * These fields are volatile because the server handler threads write them and the test thread
     * reads them.
     */
    private static volatile String document;
    private static volatile int scanningPolls;
    /**
     * Counts poll requests only. Start requests are answered before this counter is incremented.
     */
    private static final AtomicInteger polls = new AtomicInteger();
    private static volatile int status;
    private static volatile HttpExchange received;
    private static volatile String receivedBody;

    @BeforeClass
    public static void startServers() throws IOException {
        startReader();
        webService = HttpServer.create(new InetSocketAddress("localhost", 18091), 0);
        webService.createContext("/", exchange -> {
            // The body is stored before received, so a test that sees received set also sees the
            // body.
            receivedBody = read(exchange.getRequestBody());
            received = exchange;
            // Answers with the status the test chose. ok is true only for 200.
            answer(exchange, status, "{\"ok\": " + (status == 200) + "}");
        });
        webService.start();
    }

    private static void startReader() throws IOException {
        reader = HttpServer.create(new InetSocketAddress("localhost", 18090), 0);
        reader.createContext("/IDReader/", exchange -> {
            // A path ending in callback=pisprava starts a scan. Any other path under the context
            // is treated as a poll.
            if (exchange.getRequestURI().getPath().endsWith("callback=pisprava")) {
                answer(exchange, 200, "pisprava({status: 'ok', id: 5});");
            } else if (polls.incrementAndGet() <= scanningPolls) {
                answer(exchange, 200, "pisprava({status: 'scanning', id: 5});");
            } else {
                answer(exchange, 200, "pisprava(" + document + ");");
            }
        });
        reader.start();
    }

    @AfterClass
    public static void stopServers() {
        reader.stop(0);
        webService.stop(0);
    }

    @Before
    public void reset() {
        document = DOCUMENT;
        scanningPolls = 0;
        polls.set(0);
        status = 200;
        received = null;
        receivedBody = null;
    }

    @Test
    public void scansAndSendsTheRecord() throws Exception {
        scanningPolls = 1;
        Main.main(new String[]{"42"});

        // With one scanning answer, the second poll returns the document, so the count is 2.
        assertEquals(2, polls.get());
        assertEquals("/ws/test-skener", received.getRequestURI().getPath());
        assertEquals("7", received.getRequestHeaders().getFirst("api_version"));
        assertEquals("test-auth", received.getRequestHeaders().getFirst("Authorization"));
        JsonObject json = JsonParser.parseString(receivedBody).getAsJsonObject();
        assertEquals("028", json.get("document_type").getAsString());
        assertEquals("31.12.1990", json.get("date_of_birth").getAsString());
        assertEquals("Ž", json.get("sex").getAsString());
        assertEquals("Kovač", json.get("last_name").getAsString());
        // The argument 42 is sent back as the id.
        assertEquals("42", json.get("id").getAsString());
    }

    @Test
    public void nonNumericIdStillSendsWithoutId() throws Exception {
        Main.main(new String[]{"abc"});

        // A non-numeric argument still sends the record, but without an id key.
        assertFalse(JsonParser.parseString(receivedBody).getAsJsonObject().has("id"));
    }

    @Test
    public void readerAnswerThatIsNotJsonGivesNoRecord() {
        document = "ovo nije json";

        // When the callback wraps text that is not JSON, null is returned instead of an exception
        // being thrown.
        assertNull(Main.getIspravaFromScanner());
    }

    @Test
    public void readerNotRunningSendsNothing() throws Exception {
        // With the reader stopped, its port refuses connections. A stopped HttpServer cannot be
        // started again, so finally creates a new reader on the same port for later tests.
        reader.stop(0);
        try {
            Main.main(new String[]{"42"});
        } finally {
            startReader();
        }

        assertNull(received);
    }

    @Test
    public void readerStillScanningIsGivenUpOnAfterTimeout() throws Exception {
        // The reader never stops scanning here. The test expects exactly 3 polls before main gives
        // up and sends nothing.
        scanningPolls = 100;
        Main.main(new String[0]);

        assertEquals(3, polls.get());
        assertNull(received);
    }

    @Test
    public void refusedRecordDoesNotStopTheProgram() throws Exception {
        // The service refuses the record with 401. main is still expected to return normally after
        // posting the body.
        status = 401;
        Main.main(new String[]{"1"});

        assertNotNull(receivedBody);
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        // Sending the exact length lets the client read the whole body. Closing the stream in
        // try-with-resources ends the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

/*
 * Stand-in for the ID document reader's local HTTP service (a device, not rebuilt here). It "sees"
 * the document held in a JSON file and answers in the reader's callback shape:
 *   POST /IDReader/callback=pisprava       starts scan N:  pisprava({status: 'ok', id: N});
 *   POST /IDReader/callback=pisprava&id=N  polls scan N:   pisprava({status: 'scanning', id: N});
 *                                          for the first polls, then pisprava(<the file's JSON>);
 * An id it never gave gets 404. The file is read when the result is given.
 * Run: java stubs/IDReader.java <port> <document.json> [scanning polls, default 2]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IDReader {
    private static final String PATH = "/IDReader/callback=pisprava";
    private static final AtomicInteger lastId = new AtomicInteger();
    private static final Map<String, AtomicInteger> pollsLeft = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String document = args[1];
        int scanningPolls = args.length > 2 ? Integer.parseInt(args[2]) : 2;

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/IDReader/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            if (path.equals(PATH)) {
                String id = String.valueOf(lastId.incrementAndGet());
                pollsLeft.put(id, new AtomicInteger(scanningPolls));
                System.out.println("Skeniranje " + id + " pokrenuto");
                answer(exchange, 200, "pisprava({status: 'ok', id: " + id + "});");
                return;
            }
            String id = path.startsWith(PATH + "&id=") ? path.substring(PATH.length() + 4) : "";
            AtomicInteger left = pollsLeft.get(id);
            if (left == null) {
                answer(exchange, 404, "Nepoznat id");
            } else if (left.getAndDecrement() > 0) {
                answer(exchange, 200, "pisprava({status: 'scanning', id: " + id + "});");
            } else {
                String json = new String(Files.readAllBytes(Paths.get(document)), StandardCharsets.UTF_8);
                System.out.println("Skeniranje " + id + " gotovo");
                answer(exchange, 200, "pisprava(" + json.trim() + ");");
            }
        });
        server.start();
        System.out.println("Citac isprava slusa na portu " + port);
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/javascript; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

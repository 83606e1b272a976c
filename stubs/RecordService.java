/*
 * Stand-in for the remote web service that receives the records (a server, not rebuilt here).
 * A POST whose Authorization header equals the given value is answered 200, and its path,
 * api_version header and body are printed; any other request is refused with 401.
 * Run: java stubs/RecordService.java <port> <Authorization value>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RecordService {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String authorization = args[1];
        PrintStream console = new PrintStream(System.out, true, "UTF-8");

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status;
            String answer;
            if ("POST".equals(exchange.getRequestMethod())
                    && authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 200;
                answer = "{\"status\": \"ok\", \"received_bytes\": " + body.length + "}";
                console.println("Primljeno " + path + " api_version=" + exchange.getRequestHeaders().getFirst("api_version"));
                console.println(new String(body, StandardCharsets.UTF_8));
            } else {
                status = 401;
                answer = "Neovlasten pristup";
                console.println("Odbijeno " + exchange.getRequestMethod() + " " + path + ": krivi Authorization");
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        console.println("Web servis slusa na portu " + port);
    }
}

// Stand-in for the Regiment ingest backend, which cannot be had here: it takes what the library
// sends to POST /log/ on loopback and prints each JSON body on one line to standard output.
// Run: java stubs/RegimentIngestStub.java <port> <api-key> <api-secret-key>

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RegimentIngestStub {

    public static void main(String[] args) throws IOException {
        String apiKey = args[1];
        String secretKey = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/log/", exchange -> {
            int status;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("api-key"))
                    || !secretKey.equals(exchange.getRequestHeaders().getFirst("api-secret-key"))) {
                status = 401;
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(body);
                status = 201;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Regiment ingest stand-in listening on " + server.getAddress());
    }
}

// Stand-in for the REST service that a caller of this library posts to; any real one is outside code.
// Run: java stubs/EchoServer.java PORT. It listens on 127.0.0.1:PORT and answers each POST with 200 and
// the URL-decoded value of the form field "json" where a form holds one, else the body as it came.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class EchoServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String answer = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : answer.split("&")) {
                    if (pair.startsWith("json=")) {
                        answer = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                        break;
                    }
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        server.start();
        System.out.println("EchoServer listening on 127.0.0.1:" + args[0]);
    }
}

// Stand-in for the servers that the plug-in and the report SDK talk to: the ad config centre, the
// plug-in download server and the report server, on 127.0.0.1. A GET serves a file of the folder
// files/ beside this one, with ${server} in a .json file replaced by this server's address; a POST
// (a report upload) is printed and answered 200.
// Run from the project's root: java stubs/server/StubServer.java [port], 8080 by default.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StubServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String address = "http://127.0.0.1:" + port;
        Path root = Paths.get("stubs/server/files").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            int code = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                System.out.println("POST " + path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                Path file = root.resolve(path.substring(1)).normalize();
                if (file.startsWith(root) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                    if (path.endsWith(".json")) {
                        body = new String(body, StandardCharsets.UTF_8).replace("${server}", address).getBytes(StandardCharsets.UTF_8);
                    }
                } else {
                    code = 404;
                }
                System.out.println("GET " + path + " " + code);
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("serving " + root + " on " + address);
    }
}

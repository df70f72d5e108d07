/*
 * A plain stand-in for the Kubernetes API server, not the real server: it serves the cluster state
 * kept as JSON files in a folder, read only, so that the agent's code can run against it.
 *
 * GET path P (query ignored): FOLDER/P.json is answered as it is; a folder FOLDER/P is answered as
 * a List of the *.json files directly in it; anything else is a 404 Status. When an AUTHORIZATION
 * is given, a request whose Authorization header differs gets a 401 Status.
 *
 * JDK only: java stubs/KubernetesApiStandIn.java PORT FOLDER [AUTHORIZATION]   (listens on 127.0.0.1)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class KubernetesApiStandIn {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Kubernetes API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts serving the folder on 127.0.0.1; port 0 takes a free port.
     */
    public static HttpServer start(int port, Path folder, String authorization) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), folder,
                authorization);
    }

    /**
     * Serves the folder on the given server (an HttpsServer serves it over TLS) and starts it.
     */
    public static HttpServer serve(HttpServer server, Path folder, String authorization) {
        server.createContext("/", exchange -> {
            // The query is ignored, so selectors return every item, unlike the Kubernetes API
            // server, which filters by them.
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Path file = folder.resolve(path + ".json");
            Path dir = folder.resolve(path);
            int code = 200;
            String body;
            if (authorization != null
                    && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                body = status(code, "Unauthorized", "Unauthorized");
            } else if (Files.isRegularFile(file)) {
                body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            } else if (Files.isDirectory(dir)) {
                List<String> items = new ArrayList<>();
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path item : files.filter(f -> f.toString().endsWith(".json")).sorted()
                            .collect(Collectors.toList())) {
                        items.add(new String(Files.readAllBytes(item), StandardCharsets.UTF_8));
                    }
                }
                // The kind is always List; the real server names it per resource, such as PodList.
                body = "{\"kind\":\"List\",\"apiVersion\":\"v1\",\"metadata\":{},\"items\":["
                        + String.join(",", items) + "]}";
            } else {
                code = 404;
                body = status(code, "NotFound", "/" + path + " not found");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String status(int code, String reason, String message) {
        return "{\"kind\":\"Status\",\"apiVersion\":\"v1\",\"metadata\":{},\"status\":\"Failure\",\"message\":\""
                + message + "\",\"reason\":\"" + reason + "\",\"code\":" + code + "}";
    }
}

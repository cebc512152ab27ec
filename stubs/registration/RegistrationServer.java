// A small stand-in for the app's registration server, for local runs and tests, written for this project.
package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RegistrationServer {
    private final HttpServer server;
    private final Set<String> registered = Collections.synchronizedSet(new HashSet<String>());

    private RegistrationServer(HttpServer server) {
        this.server = server;
    }

    // Starts the server on 127.0.0.1 at the given port (0 = any free port), path /register.
    public static RegistrationServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final RegistrationServer registration = new RegistrationServer(http);
        http.createContext("/register", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                registration.handle(exchange);
            }
        });
        http.start();
        return registration;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public boolean isRegistered(String packageName) {
        return registered.contains(packageName);
    }

    public void stop() {
        server.stop(0);
    }

    // Registers the posted PackageName form field and answers success, or failure when none was posted.
    private void handle(HttpExchange exchange) throws IOException {
        String packageName = null;
        for (String pair : readBody(exchange.getRequestBody()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals("PackageName")) {
                packageName = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        String word = "failure";
        if (packageName != null && !packageName.isEmpty()) {
            registered.add(packageName);
            word = "success";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tempuri.org/\">"
                + word + "</string>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        RegistrationServer registration = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Registration server on http://localhost:" + registration.port() + "/register");
    }
}

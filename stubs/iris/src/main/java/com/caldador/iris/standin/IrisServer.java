// Stand-in for the Iris server: serves an instance's files over HTTP for the launcher and Getdown.
package com.caldador.iris.standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.threerings.getdown.util.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Serves a folder under /iris on localhost. At start it points the folder's getdown.txt addresses at
 * itself and writes digest2.txt for the code and resource files that getdown.txt names.
 * Usage: IrisServer folder [port [user password]]; port 0 takes a free one, the default is 8086.
 */
public class IrisServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(new File(args.length > 0 ? args[0] : "iris-server"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8086,
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Serving http://localhost:" + server.getAddress().getPort() + "/iris");
    }

    public static HttpServer start(File folder, int port, String user, String password)
            throws IOException, NoSuchAlgorithmException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String appbase = "http://localhost:" + server.getAddress().getPort() + "/iris";
        File config = new File(folder, "getdown.txt");
        String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        text = text.replaceAll("http://localhost:\\d+/iris", appbase);
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));

        StringBuilder digests = new StringBuilder();
        for (String[] pair : ConfigUtil.parsePairs(new StringReader(text), false, false)) {
            if (pair[0].equals("code") || pair[0].equals("resource")) {
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(Files.readAllBytes(new File(folder, pair[1]).toPath()));
                StringBuilder hex = new StringBuilder();
                for (byte b : hash) {
                    hex.append(String.format("%02x", b));
                }
                digests.append(pair[1]).append(" = ").append(hex).append('\n');
            }
        }
        Files.write(new File(folder, "digest2.txt").toPath(), digests.toString().getBytes(StandardCharsets.UTF_8));

        HttpContext context = server.createContext("/iris", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/iris".length());
            File file = new File(folder, path);
            boolean found = file.isFile() && !path.contains("..");
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        if (user != null) {
            context.setAuthenticator(new BasicAuthenticator("Iris") {
                @Override
                public boolean checkCredentials(String name, String pass) {
                    return user.equals(name) && password.equals(pass);
                }
            });
        }
        server.start();
        return server;
    }
}

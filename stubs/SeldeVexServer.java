// Stand-in for the SeldeVex server, which can't be had here: it serves FILE as
// /SeldeVexClient.apk over HTTP and, every few seconds until stopped, announces its web UI
// and APK to the app by UDP, as the server does. Loopback only, unless told another host.
// Run: java stubs/SeldeVexServer.java FILE [--host 127.0.0.1] [--port 8080] [--app-port 4000]

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class SeldeVexServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--host", "127.0.0.1", "--port", "8080", "--app-port", "4000"));
        for (int i = 1; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        byte[] apk = Files.readAllBytes(Path.of(args[0]));
        InetAddress host = InetAddress.getByName(options.get("--host"));
        int appPort = Integer.parseInt(options.get("--app-port"));

        HttpServer http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(options.get("--port"))), 0);
        http.createContext("/SeldeVexClient.apk", exchange -> { // the app's request may come as GET or POST
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        http.start();

        String base = "http://" + host.getHostAddress() + ":" + http.getAddress().getPort();
        byte[] announcement = ("{\"clientSettings\":{\"webuiurl\":\"" + base + "/ui/\",\"apkurl\":\""
                + base + "/SeldeVexClient.apk\"}}").getBytes(StandardCharsets.UTF_8);
        System.out.println("Serving " + args[0] + " as " + base + "/SeldeVexClient.apk, announcing to "
                + host.getHostAddress() + ":" + appPort);
        try (DatagramSocket socket = new DatagramSocket()) {
            while (true) {
                socket.send(new DatagramPacket(announcement, announcement.length, host, appPort));
                Thread.sleep(3000);
            }
        }
    }
}

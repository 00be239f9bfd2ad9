// Stand-in for the package-config web API (LocalPackApi + UrlConstant), which can't be had here.
// It answers UrlConstant's five GETs from a JSON data file read at start, looked up by the
// request's appkey / publish_code / public_code; an unknown key gets 404. Loopback only.
// Run (fastjson comes from the built jar): java -cp target/localbuilder.jar stubs/PackageApiStub.java [data.json] [port]

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class PackageApiStub {

    public static void main(String[] args) throws IOException {
        JSONObject data = JSON.parseObject(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/package-api.json")));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        JSONObject games = data.getJSONObject("games");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/builder/", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JSONObject game = games.getJSONObject(query.getOrDefault("appkey", ""));
            Object answer = null;
            switch (exchange.getRequestURI().getPath()) {
                case "/builder/getPublishConfig":
                    answer = game == null ? null : game.get("publish_config");
                    break;
                case "/builder/getAllSdkConfig":
                    answer = game == null ? null : game.getJSONObject("sdk_config").get(query.getOrDefault("publish_code", ""));
                    break;
                case "/builder/getCharge":
                    answer = game == null ? null : game.get("charge");
                    break;
                case "/builder/getSplashIcon":
                    for (String key : games.keySet()) {
                        JSONObject splash = games.getJSONObject(key).getJSONObject("splash_icon");
                        answer = answer != null || splash == null ? answer : splash.get(query.getOrDefault("public_code", ""));
                    }
                    break;
                case "/builder/getSpecial":
                    answer = data.get("special");
                    break;
                default:
                    break;
            }
            send(exchange, answer == null ? 404 : 200, answer == null ? "{\"error\":\"not found\"}" : JSON.toJSONString(answer));
        });
        server.start();
        System.out.println("package-config API stand-in on http://localhost:" + port + "/");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

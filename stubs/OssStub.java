// Stand-in for Aliyun OSS object storage, which can't be had here. It serves a folder, one
// subfolder per bucket, to the real com.aliyun.oss client with path-style URLs (the SDK uses them
// for a localhost endpoint): ListObjects with prefix, delimiter and pages, the object-meta HEAD that
// doesObjectExist sends, and GetObject. Keys and signatures are ignored. Loopback only.
// Run: java stubs/OssStub.java [folder] [port]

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
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OssStub {

    public static void main(String[] args) throws IOException {
        Path root = Path.of(args.length > 0 ? args[0] : "stubs/oss");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Any method is answered as a read, so a PUT or DELETE stores or removes nothing and its
        // body is ignored, unlike OSS, which writes or deletes the object.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            int slash = path.indexOf('/');
            Path bucket = root.resolve(slash < 0 ? path : path.substring(0, slash));
            String key = slash < 0 ? "" : path.substring(slash + 1);
            Path file = bucket.resolve(key);
            if (key.isEmpty() && Files.isDirectory(bucket)) {
                send(exchange, 200, list(bucket, query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
            } else if (key.isEmpty() || !Files.isRegularFile(file)) {
                // A missing bucket also gets NoSuchKey here, whereas OSS answers NoSuchBucket.
                send(exchange, 404, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>".getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.getResponseHeaders().set("ETag", etag(file));
                // The whole file is sent with status 200 even when a Range header asks for part of
                // it, unlike OSS, which answers such a request with 206 and just that range.
                send(exchange, 200, Files.readAllBytes(file));
            }
        });
        server.start();
        System.out.println("OSS stand-in on http://localhost:" + port + " serving " + root.toAbsolutePath());
    }

    /**
     * Keys under the prefix; with a delimiter, the part up to the next delimiter becomes a common
     * prefix, as OSS lists one folder level. As OSS does, one page holds max-keys entries (100
     * when not given), keys and common prefixes together in key order, after the marker.
     */
    private static String list(Path bucket, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.getOrDefault("delimiter", "");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(bucket)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        String marker = query.getOrDefault("marker", "");
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "100"));
        TreeMap<String, Path> entries = new TreeMap<>();
        for (Path f : files) {
            String key = bucket.relativize(f).toString().replace('\\', '/');
            if (!key.startsWith(prefix)) {
                continue;
            }
            int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            entries.put(cut >= 0 ? key.substring(0, cut + delimiter.length()) : key, cut >= 0 ? null : f);
        }
        NavigableMap<String, Path> after = entries.tailMap(marker, false);
        TreeMap<String, Path> page = new TreeMap<>();
        for (Map.Entry<String, Path> e : after.entrySet()) {
            if (page.size() == maxKeys) {
                break;
            }
            page.put(e.getKey(), e.getValue());
        }
        boolean truncated = after.size() > page.size();
        StringBuilder contents = new StringBuilder();
        TreeSet<String> prefixes = new TreeSet<>();
        for (Map.Entry<String, Path> e : page.entrySet()) {
            String key = e.getKey();
            Path f = e.getValue();
            if (f == null) {
                prefixes.add(key);
            } else {
                contents.append("<Contents><Key>").append(xml(key)).append("</Key><LastModified>")
                        .append(Files.getLastModifiedTime(f).toInstant().truncatedTo(ChronoUnit.SECONDS))
                        .append("</LastModified><ETag>").append(etag(f)).append("</ETag><Type>Normal</Type><Size>")
                        .append(Files.size(f)).append("</Size><StorageClass>Standard</StorageClass>")
                        .append("<Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner></Contents>");
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>")
                .append(xml(bucket.getFileName().toString())).append("</Name><Prefix>").append(xml(prefix))
                .append("</Prefix><Marker>").append(xml(marker)).append("</Marker><MaxKeys>").append(maxKeys)
                .append("</MaxKeys><Delimiter>").append(xml(delimiter)).append("</Delimiter><IsTruncated>").append(truncated)
                .append("</IsTruncated><NextMarker>").append(truncated ? xml(page.lastKey()) : "").append("</NextMarker>").append(contents);
        for (String p : prefixes) {
            sb.append("<CommonPrefixes><Prefix>").append(xml(p)).append("</Prefix></CommonPrefixes>");
        }
        return sb.append("</ListBucketResult>").toString();
    }

    private static String etag(Path f) throws IOException {
        // The ETag is built from size and modification time, not from content as in OSS, where an
        // object uploaded in one piece has the MD5 of its bytes as its ETag.
        return "\"" + Long.toHexString(Files.size(f) * 31 + Files.getLastModifiedTime(f).toMillis()) + "\"";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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

    /**
     * A HEAD answer carries no body, only the status the SDK reads.
     */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}

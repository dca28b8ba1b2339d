// Stand-in for the heartbeat backend, the maker's server, which can't be had here.
// Run: java stubs/HeartbeatBackend.java [port]   (port 8090 by default)
// Prints each heartbeat: its headers, properties.bin decoded (the Tightser tags) and the number
// of records in each *.eventlog entry; answers application/json built from what it received.

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every request, on any path and with any method, gets a 200 reply once its whole body has been
 * read as a zip archive. Each .eventlog entry is counted as records, each a four-byte length
 * followed by that many bytes, until a negative length ends the entry. properties.bin is read as a
 * single tagged value, and maps and lists recurse into further tagged values.
 */
public class HeartbeatBackend {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            StringBuilder out = new StringBuilder("=== " + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI() + ", " + body.length + " bytes\n");
            exchange.getRequestHeaders().forEach((name, values) -> out.append(name + ": " + values + "\n"));
            int records = 0;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    DataInputStream in = new DataInputStream(zip);
                    if (e.getName().equals("properties.bin")) {
                        out.append("properties.bin: " + decode(in) + "\n");
                    } else if (e.getName().endsWith(".eventlog")) {
                        int count = 0;
                        for (int length; (length = in.readInt()) >= 0; count++) {
                            in.skipNBytes(length);
                        }
                        records += count;
                        out.append(e.getName() + ": " + count + " records\n");
                    }
                }
            }
            System.out.print(out);
            byte[] answer = ("{\"receivedBytes\":" + body.length + ",\"eventLogRecords\":" + records + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Heartbeat backend stub listening on port " + port);
    }

    /** Reads one value written by Tightser: a tag byte, then the value. */
    private static Object decode(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 0: return null;
            case 1: return in.readByte() != 0;
            case 2: return in.readInt();
            case 3: return in.readLong();
            case 4: return in.readDouble();
            case 5: return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
            case 6: {
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int n = in.readInt(); n > 0; n--) {
                    map.put(decode(in), decode(in));
                }
                return map;
            }
            case 7: {
                List<Object> list = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) {
                    list.add(decode(in));
                }
                return list;
            }
            default: throw new IOException("Unknown tag " + tag);
        }
    }
}

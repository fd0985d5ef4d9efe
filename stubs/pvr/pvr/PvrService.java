// Stand-in for the PVR service, which is the maker's and can't be had here. A small server on
// 127.0.0.1 at the port of the app's web_service_url: the SOAP methods of WebService.asmx, the file
// service (GetFileSize and /Cache/..., sent bit-inverted with byte ranges) and a plain file at each
// other URL setting. Its catalogue is stubs/pvr/catalogue.txt, with placeholder files in files/.
// Its licence answers (RegisterSubscription, SubscriptionPurchased) always refuse.
package pvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PvrService {
    public static final int PORT = 18080;
    public static final String URL = "http://127.0.0.1:" + PORT;
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String NAMESPACE = "http://pvr.local/";
    private static final long DAY_MS = 24L * 3600 * 1000;
    /** Sync timestamps count the service's changes as milliseconds after this time. */
    private static final long EPOCH = Date.UTC(100, 0, 1, 0, 0, 0);
    private static final int VIDEO_MEDIA_BASE = 100000;

    private static PvrService instance;

    private final File root;
    private final HttpServer server;
    private final List<Map<String, String>> catalogue = new ArrayList<>();
    private final Map<Integer, Subscriber> subscribers = new HashMap<>();
    private int nextUserID = 1001;
    /** While above 0, RegisterUser answers 0 (no user), as the service does when it can't register one. */
    public int registrationFailures;
    private long changes = 1;

    /** What the service keeps for each registered phone. */
    public static class Subscriber {
        public final int userID;
        public final Map<Integer, Integer> episodeStatus = new HashMap<>();
        public final Map<Integer, Integer> recordAll = new HashMap<>();
        public final List<Map<String, String>> log = new ArrayList<>();
        final Map<String, Long> changed = new HashMap<>();

        Subscriber(int userID) { this.userID = userID; }
    }

    public static synchronized PvrService start() throws IOException {
        if (instance == null) instance = new PvrService(new File("stubs/pvr"));
        return instance;
    }

    private PvrService(File root) throws IOException {
        this.root = root;
        for (String line : Files.readAllLines(new File(root, "catalogue.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\t");
            Map<String, String> row = new LinkedHashMap<>();
            row.put("kind", fields[0]);
            for (int i = 1; i < fields.length; i++) {
                int eq = fields[i].indexOf('=');
                row.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
            }
            catalogue.add(row);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized Subscriber subscriber(int userID) {
        return subscribers.get(userID);
    }

    /** Changes a catalogue value, as the service does when its data changes, for the next sync. */
    public synchronized void set(String kind, String name, String value) {
        for (Map<String, String> row : rows(kind)) row.put(name, value);
        changes++;
        for (Subscriber s : subscribers.values()) s.changed.replaceAll((k, v) -> changes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/WebService.asmx")) {
                soap(exchange);
            } else if (path.startsWith("/Cache/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                sendFile(exchange, new File(root, "files/cache/" + name), true);
            } else {
                sendFile(exchange, new File(root, "files" + path), false);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private void sendFile(HttpExchange exchange, File file, boolean inverted) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (inverted) {
            for (int i = 0; i < data.length; i++) data[i] = (byte) ~data[i];
        }
        String type = file.getName().endsWith(".html") ? "text/html" : "application/octet-stream";
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", 2);
            int start = Integer.parseInt(ends[0].trim());
            int end = ends.length > 1 && !ends[1].trim().isEmpty() ? Integer.parseInt(ends[1].trim()) : data.length - 1;
            end = Math.min(end, data.length - 1);
            if (start > end) {
                send(exchange, 416, type, new byte[0], "bytes */" + data.length);
                return;
            }
            byte[] part = new byte[end - start + 1];
            System.arraycopy(data, start, part, 0, part.length);
            send(exchange, 206, type, part, "bytes " + start + "-" + end + "/" + data.length);
        } else {
            send(exchange, 200, type, data, null);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, String contentRange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (contentRange != null) exchange.getResponseHeaders().set("Content-Range", contentRange);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void soap(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        Element call = firstChild((Element) doc.getElementsByTagNameNS(SOAP_ENV, "Body").item(0));
        Map<String, String> args = new HashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) args.put(n.getLocalName(), n.getTextContent());
        }
        String method = call.getLocalName();
        String result;
        synchronized (this) {
            result = call(method, args);
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
                + "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>" + escape(result)
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
        send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), null);
    }

    private String call(String method, Map<String, String> args) throws Exception {
        switch (method) {
            case "RegisterUser":
                if (registrationFailures > 0) {
                    registrationFailures--;
                    return "0";
                }
                Subscriber s = new Subscriber(nextUserID++);
                subscribers.put(s.userID, s);
                return String.valueOf(s.userID);
            case "RegisterSubscription":
            case "SubscriptionPurchased":
                return "";
            case "GetFileSize":
                File file = new File(root, "files/cache/" + args.get("filename"));
                return String.valueOf(file.isFile() ? file.length() : 0);
            case "ServerToClientSync":
                return serverToClient(subscribers.get(Integer.parseInt(args.get("clientID"))), args.get("timestamp"));
            case "ClientToServerSync":
                return clientToServer(subscribers.get(Integer.parseInt(args.get("clientID"))), args.get("dbSync"));
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    private String clientToServer(Subscriber user, String xml) throws Exception {
        if (user == null) return "ERROR: unknown client";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element sync = (Element) n;
            Map<String, String> data = new HashMap<>();
            for (Node d = sync.getFirstChild(); d != null; d = d.getNextSibling()) {
                if (d instanceof Element) data.put(((Element) d).getAttribute("name"), ((Element) d).getAttribute("value"));
            }
            int id = Integer.parseInt(sync.getAttribute("id"));
            switch (sync.getAttribute("table")) {
                case "Show":
                    int flag = Integer.parseInt(data.get("RecordAllEpisodesFlag"));
                    user.recordAll.put(id, flag);
                    if (flag == 1) {
                        for (Map<String, String> episode : rows("episode")) {
                            int episodeID = Integer.parseInt(episode.get("EpisodeID"));
                            if (episode.get("ShowID").equals(String.valueOf(id)) && status(user, episodeID) == 0) {
                                record(user, episodeID);
                            }
                        }
                    }
                    break;
                case "Episode":
                    int status = Integer.parseInt(data.get("Status"));
                    if (status == 1) {
                        record(user, id);
                    } else if (status == 0 || status == 10) {
                        // The recording is deleted; the episode is no longer recorded.
                        boolean wasRecorded = status(user, id) >= 2;
                        user.episodeStatus.put(id, 0);
                        if (wasRecorded || status == 10) changed(user, "Episode", id);
                    } else {
                        user.episodeStatus.put(id, status);
                    }
                    break;
                case "Log":
                    data.replaceAll((name, value) -> value.replace('+', ' '));   // the app's HtmlEncode
                    user.log.add(data);
                    break;
            }
        }
        return "OK";
    }

    /** The service records the episode at once: it comes back with its video, ready to download. */
    private void record(Subscriber user, int episodeID) {
        user.episodeStatus.put(episodeID, 3);
        changed(user, "Episode", episodeID);
        changed(user, "Media", VIDEO_MEDIA_BASE + episodeID);
    }

    private int status(Subscriber user, int episodeID) {
        Integer status = user.episodeStatus.get(episodeID);
        return status == null ? 0 : status;
    }

    private void changed(Subscriber user, String table, int id) {
        user.changed.put(table + id, ++changes);
    }

    private String serverToClient(Subscriber user, String timestamp) {
        if (user == null) return "";
        long since = parseTimestamp(timestamp);
        StringBuilder xml = new StringBuilder();
        long now = System.currentTimeMillis();
        row(xml, user, since, "Server", 1, "ServerUrl", URL);
        row(xml, user, since, "User", user.userID, "FileServerID", "1", "SyncServerID", "1",
                "ReleasedVersion", value("version", "ReleasedVersion"));
        for (Map<String, String> m : rows("media")) {
            row(xml, user, since, "Media", Integer.parseInt(m.get("MediaID")), "MediaType", "0", "FileName", m.get("FileName"));
        }
        for (Map<String, String> show : rows("show")) {
            int showID = Integer.parseInt(show.get("ShowID"));
            String title = "1".equals(show.get("IsClassic")) ? "%7e+" + encode(show.get("Title")) : encode(show.get("Title"));
            Integer recordAll = user.recordAll.get(showID);
            row(xml, user, since, "Show", showID, "Title", title, "SubscriberOnly", show.get("SubscriberOnly"),
                    "ThumbnailMediaID", show.get("ThumbnailMediaID"), "RecordAllEpisodesFlag", String.valueOf(recordAll == null ? 0 : recordAll),
                    "CreationDtm", encode(local(now - DAY_MS * Long.parseLong(show.get("CreatedDaysAgo")))));
        }
        for (Map<String, String> episode : rows("episode")) {
            int episodeID = Integer.parseInt(episode.get("EpisodeID"));
            int status = status(user, episodeID);
            boolean recorded = status >= 3 && status <= 9;
            if (recorded) {
                row(xml, user, since, "Media", VIDEO_MEDIA_BASE + episodeID, "MediaType", "1", "FileName", episode.get("Video"));
            }
            row(xml, user, since, "Episode", episodeID, "ShowID", episode.get("ShowID"), "Title", encode(episode.get("Title")),
                    "Description", encode(episode.get("Description")), "SeasonNum", episode.get("SeasonNum"),
                    "EpisodeNum", episode.get("EpisodeNum"), "Status", String.valueOf(status),
                    "AirDtm", utc(now - DAY_MS * Long.parseLong(episode.get("AiredDaysAgo"))),
                    "UnavailableDate", utc(now + DAY_MS * Long.parseLong(episode.get("AvailableDays"))),
                    "VideoMediaID", String.valueOf(recorded ? VIDEO_MEDIA_BASE + episodeID : 0));
        }
        for (Map<String, String> message : rows("message")) {
            row(xml, user, since, "Message", Integer.parseInt(message.get("MessageID")), "Url", encode(message.get("Url")),
                    "Priority", message.get("Priority"));
        }
        if (xml.length() == 0) return "";
        return "<dbsync timestamp=\"" + formatTimestamp(changes) + "\">" + xml + "</dbsync>";
    }

    private void row(StringBuilder xml, Subscriber user, long since, String table, int id, String... values) {
        Long changed = user.changed.get(table + id);
        if (changed == null) {
            changed = 1L;
            user.changed.put(table + id, changed);
        }
        if (changed <= since) return;
        xml.append("<sync table=\"").append(table).append("\" crud=\"U\" id=\"").append(id).append("\">");
        for (int i = 0; i < values.length; i += 2) {
            xml.append("<data name=\"").append(values[i]).append("\" value=\"").append(escape(values[i + 1])).append("\"/>");
        }
        xml.append("</sync>");
    }

    private List<Map<String, String>> rows(String kind) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> row : catalogue) {
            if (row.get("kind").equals(kind)) result.add(row);
        }
        return result;
    }

    private String value(String kind, String name) {
        return rows(kind).get(0).get(name);
    }

    private static long parseTimestamp(String timestamp) {
        try {
            return format("yyyy-MM-dd HH:mm:ss.SSS", "UTC").parse(timestamp.substring(0, 23)).getTime() - EPOCH;
        } catch (Exception e) {
            return 0;   // the first sync ('1900-01-01') brings everything
        }
    }

    private static String formatTimestamp(long change) {
        return format("yyyy-MM-dd HH:mm:ss.SSS", "UTC").format(new Date(EPOCH + change));
    }

    private static String utc(long time) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC").format(new Date(time));
    }

    private static String local(long time) {
        return format("yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getDefault().getID()).format(new Date(time));
    }

    private static SimpleDateFormat format(String pattern, String zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format;
    }

    /** The value form the app's DBSync decodes (Utilities.HtmlDecode): percent escapes, '+' for a space. */
    private static String encode(String value) {
        return value.replace("%", "%25").replace("+", "%2B").replace("&", "%26").replace(' ', '+');
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }
}

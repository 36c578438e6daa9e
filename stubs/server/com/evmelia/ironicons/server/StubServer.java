/*
 * Stand-in for the app's own servers (the hosts in its URL constants), which can't be had: one
 * small HTTPS/HTTP server on this machine doing their work with the requests the app sends and
 * the answers it parses. Registration codes it would text, and the push messages it would send,
 * are kept for the run that plays the phone and the push service (lastCode, lastSms, takePushes).
 * The JVM that runs the app reaches it through -Djdk.net.hosts.file=stubs/server/hosts and trusts
 * its self-made certificate through -Djavax.net.ssl.trustStore=target/stub-server.jks
 * (-Djavax.net.ssl.trustStorePassword=changeit).
 *
 * Robolectric loads classes again in each sandbox: every public method hands over to the copy of
 * this class that the system class loader holds, so one server and one state serve all sandboxes.
 */
package com.evmelia.ironicons.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** Every host the app's code names for its own servers; stubs/server/hosts lists the same. */
    static final String[] HOSTS = {
            "www.messaging-service.example", "api.verification-service.example", "www.verify.example",
            "www.app-host.example", "www.app-server.example", "upload-server.example",
            "www.downloads.example", "www.icons-host.example", "store.example",
            "www.vendor-site.example", "www.image-host.example", "www.attachment-host.example"};
    static final String KEYSTORE = "target/stub-server.jks";
    static final String PASSWORD = "changeit";
    static final String DATA = "target/stub-server-data";
    /** The text the app reads its code from (SmsReceiver, SmsVerificationReceiver). */
    static final String SMS_TEXT = "<#>Ironicons Verification Code:%s\n";
    private static final String ATTACHMENT_HOST = "https://www.attachment-host.example/";
    private static final String IMAGE_HOST = "https://www.image-host.example/";
    private static final String ICONS = "https://www.icons-host.example/icons/";
    /** Codepoints given to uploaded custom ironicons; the store's packs use lower ones. */
    private static final int FIRST_CUSTOM_CODEPOINT = 0xF000, LAST_CUSTOM_CODEPOINT = 0xF8FF;
    private static final Pattern CONTACT = Pattern.compile("(.*) <(.*?)(,(.*?))?>");

    private static StubServer sRunning;

    private final HttpsServer mHttps;
    private final HttpServer mHttp;
    private final StubStore mStore;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, String> mTexts = new HashMap<>();
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, List<Map<String, String>>> mPushes = new HashMap<>();
    /** Served files by host and path, e.g. "www.attachment-host.example/a1-....jpeg". */
    private final Map<String, Blob> mFiles = new HashMap<>();
    private int mCounter;

    private static class User {
        String hash, name, picture;
    }

    static class Blob {
        final String type;
        final byte[] data;

        Blob(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** An answer other than 200, e.g. 401 for a request without a registration. */
    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private static class Part {
        String filename, type;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private StubServer(int httpsPort, int httpPort) throws Exception {
        Path keystore = StubStore.ensureKeystore(Paths.get(KEYSTORE));
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);

        mStore = new StubStore(Paths.get(DATA));
        for (Map.Entry<Integer, byte[]> icon : mStore.icons().entrySet()) {
            mFiles.put(key(ICONS + icon.getKey() + ".png"), new Blob("image/png", icon.getValue()));
        }
        mFiles.put(key(IMAGE_HOST + "preview.png"), new Blob("image/png", StubStore.png(0, 0xFF2E7D32)));

        InetAddress loopback = InetAddress.getLoopbackAddress();
        mHttps = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(tls));
        try {
            mHttp = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        } catch (IOException e) {
            mHttps.stop(0);
            throw e;
        }
        for (HttpServer server : new HttpServer[]{mHttps, mHttp}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    /** A handle for a copy of this class that hands over to the one running the server. */
    private StubServer() {
        mHttps = null;
        mHttp = null;
        mStore = null;
    }

    /** Starts HTTPS on 443 and HTTP on 80, once; later calls return the running server. */
    public static StubServer start() {
        return start(443, 80);
    }

    public static synchronized StubServer start(int httpsPort, int httpPort) {
        Class<?> home = home();
        if (home != null) {
            call(home, "start", new Class<?>[]{int.class, int.class}, httpsPort, httpPort);
            return new StubServer();
        }
        if (sRunning == null) {
            try {
                sRunning = new StubServer(httpsPort, httpPort);
            } catch (Exception e) {
                throw new IllegalStateException("Stub server not started", e);
            }
        }
        return sRunning;
    }

    public static synchronized void stop() {
        Class<?> home = home();
        if (home != null) {
            call(home, "stop", new Class<?>[0]);
        } else if (sRunning != null) {
            sRunning.mHttps.stop(0);
            sRunning.mHttp.stop(0);
            sRunning = null;
        }
    }

    /** The code requestText2.php made for number (e.g. "+442071234567"), or null. */
    public static String lastCode(String number) {
        Class<?> home = home();
        if (home != null) {
            return (String) call(home, "lastCode", new Class<?>[]{String.class}, number);
        }
        StubServer server = running();
        synchronized (server) {
            return server.mCodes.get(server.find(server.mCodes, number));
        }
    }

    /** The whole text message the phone at number would have received with its code, or null. */
    public static String lastSms(String number) {
        Class<?> home = home();
        if (home != null) {
            return (String) call(home, "lastSms", new Class<?>[]{String.class}, number);
        }
        StubServer server = running();
        synchronized (server) {
            return server.mTexts.get(server.find(server.mTexts, number));
        }
    }

    /**
     * Removes and returns the push messages waiting for the registered number, oldest first, each
     * the data map the push service would deliver. A message has the keys MessageParser.parseGCM
     * reads: recipients, sender ("Name <+44 2071234567,picture URL>"), message_content,
     * attachments (JSON array), subject, tr_id, group_name, date. A receipt has acknowledge and
     * tr_id (both the receipted message's tr_id) and sender (who received it).
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> takePushes(String number) {
        Class<?> home = home();
        if (home != null) {
            return (List<Map<String, String>>) call(home, "takePushes", new Class<?>[]{String.class}, number);
        }
        StubServer server = running();
        synchronized (server) {
            List<Map<String, String>> pushes = server.mPushes.remove(server.find(server.mPushes, number));
            return pushes == null ? new ArrayList<>() : pushes;
        }
    }

    /** The copy of this class the system class loader holds, when this is another copy. */
    private static Class<?> home() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StubServer.class.getClassLoader() == system) {
            return null;
        }
        try {
            Class<?> home = Class.forName(StubServer.class.getName(), true, system);
            return home == StubServer.class ? null : home;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Object call(Class<?> home, String method, Class<?>[] types, Object... args) {
        try {
            return home.getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized StubServer running() {
        if (sRunning == null) {
            throw new IllegalStateException("Stub server not started");
        }
        return sRunning;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("POST".equals(exchange.getRequestMethod())) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String answer;
                synchronized (this) {
                    answer = type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data")
                            ? upload(path, parts(type, body)) : post(path, form(body));
                }
                send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(exchange.getRequestMethod())) {
                get(exchange, host, path);
            } else {
                send(exchange, 405, "text/plain", new byte[0]);
            }
        } catch (Refusal r) {
            send(exchange, r.code, "text/plain", new byte[0]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private String post(String path, Map<String, String> form) {
        switch (path) {
            case "/requestText2.php": {
                String number = number(form.get("country_code"), form.get("number"));
                if (number == null) {
                    return "{\"success\":false}";
                }
                String code = String.format(Locale.US, "%06x", mRandom.nextInt(0x1000000));
                mCodes.put(number, code);
                mTexts.put(number, String.format(Locale.US, SMS_TEXT, code));
                return "{\"success\":true}";
            }
            case "/verifyCode.php": {
                String number = number(form.get("country_code"), form.get("number"));
                String code = form.get("code");
                if (number == null || code == null || !code.equals(mCodes.get(number))) {
                    return "{\"success\":false}";
                }
                mCodes.remove(number);
                User user = mUsers.computeIfAbsent(number, n -> new User());
                user.hash = hex(32);
                return "{\"success\":true,\"hash\":\"" + user.hash + "\",\"key\":\"" + hex(16)
                        + "\",\"time\":" + System.currentTimeMillis() / 1000 + "}";
            }
            case "/confirmRecipients.php": {
                String self = user(form.get("hash"), form.get("sender"));
                boolean legacy = false;
                for (String recipient : recipients(form.get("recipients"))) {
                    String number = contactNumber(recipient);
                    legacy |= number == null || !number.equals(self) && !isRegistered(number);
                }
                return "{\"legacy\":" + legacy + "}";
            }
            case "/sendMessage.php": {
                String self = user(form.get("hash"), form.get("sender"));
                Map<String, String> push = new LinkedHashMap<>();
                for (String key : new String[]{"recipients", "message_content", "attachments", "subject",
                        "tr_id", "group_name", "date"}) {
                    push.put(key, form.getOrDefault(key, ""));
                }
                push.put("sender", pushSender(self, form.get("sender")));
                StringBuilder legacy = new StringBuilder();
                for (String recipient : recipients(form.get("recipients"))) {
                    String number = contactNumber(recipient);
                    if (number != null && isRegistered(number)) {
                        if (!number.equals(self)) {
                            mPushes.computeIfAbsent(number, n -> new ArrayList<>()).add(new LinkedHashMap<>(push));
                        }
                    } else {
                        legacy.append(recipient).append(';');
                    }
                }
                return "{\"success\":true,\"legacy\":" + quote(legacy.toString()) + "}";
            }
            case "/sendReceipt.php": {
                user(form.get("hash"), form.get("sender"));
                String original = contactNumber(form.get("original_sender"));
                if (original == null || !isRegistered(original)) {
                    return "{\"success\":false}";
                }
                Map<String, String> push = new LinkedHashMap<>();
                push.put("acknowledge", form.getOrDefault("tr_id", ""));
                push.put("tr_id", form.getOrDefault("tr_id", ""));
                push.put("sender", form.get("sender").replaceFirst(";$", ""));
                mPushes.computeIfAbsent(original, n -> new ArrayList<>()).add(push);
                return "{\"success\":true}";
            }
            case "/downloadNotify.php": {
                user(form.get("hash"), form.get("sender"));
                String filename = form.get("filename");
                return "{\"success\":" + (filename != null && mFiles.containsKey(key(filename))) + "}";
            }
            case "/updateProfile.php": {
                String self = user(form.get("hash"), form.get("sender"));
                String value = form.get("value");
                if (!"name".equals(form.get("name")) || value == null || value.trim().isEmpty()) {
                    return "{\"success\":false}";
                }
                mUsers.get(self).name = value.trim();
                return "{\"success\":true}";
            }
            default:
                throw new Refusal(404);
        }
    }

    private String upload(String path, Map<String, Part> parts) {
        Part hash = parts.get("hash"), sender = parts.get("sender"), file = parts.get("uploaded_file");
        String self = user(hash == null ? null : hash.text(), sender == null ? null : sender.text());
        if (file == null || file.data.length == 0) {
            throw new Refusal(400);
        }
        switch (path) {
            case "/uploader.php":
            case "/updateThumbnail.php": {
                if (file.type == null || !file.type.matches("[\\w.+-]+/[\\w.+-]+")) {
                    throw new Refusal(415);
                }
                String extension = file.filename == null ? "" : file.filename.replaceFirst("^.*\\.", "");
                extension = extension.matches("[A-Za-z0-9]{1,8}") ? extension.toLowerCase(Locale.US) : "bin";
                String url = path.equals("/uploader.php")
                        ? ATTACHMENT_HOST + "a" + (++mCounter) + "-" + hex(4) + "." + extension
                        : IMAGE_HOST + "profile/" + self.substring(1) + "-" + (++mCounter) + "." + extension;
                mFiles.put(key(url), new Blob(file.type, file.data));
                if (path.equals("/updateThumbnail.php")) {
                    mUsers.get(self).picture = url;
                }
                return "{\"success\":true,\"filename\":" + quote(url) + "}";
            }
            case "/upload.php": {
                // Each PNG in the zip becomes a custom ironicon with its own codepoint.
                StringBuilder list = new StringBuilder();
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.data))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        byte[] data = zip.readAllBytes();
                        if (entry.isDirectory() || !StubStore.isPng(data)) {
                            continue;
                        }
                        int codepoint = FIRST_CUSTOM_CODEPOINT;
                        while (mFiles.containsKey(key(ICONS + codepoint + ".png"))) {
                            codepoint++;
                        }
                        if (codepoint > LAST_CUSTOM_CODEPOINT) {
                            break;
                        }
                        mFiles.put(key(ICONS + codepoint + ".png"), new Blob("image/png", data));
                        list.append(list.length() == 0 ? "" : ",").append("{\"filename\":")
                                .append(quote(entry.getName())).append(",\"codepoint\":").append(codepoint).append('}');
                    }
                } catch (IOException e) {
                    return "{\"success\":false,\"codepoints\":[]}";
                }
                return "{\"success\":" + (list.length() > 0) + ",\"codepoints\":[" + list + "]}";
            }
            default:
                throw new Refusal(404);
        }
    }

    private void get(HttpExchange exchange, String host, String path) throws IOException {
        if ("www.vendor-site.example".equals(host)) {
            // The app adds its identity to requests for its maker's site.
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery() == null ? new byte[0]
                    : exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.US_ASCII));
            if (query.containsKey("hash") || query.containsKey("sender")) {
                synchronized (this) {
                    user(query.get("hash"), query.get("sender"));
                }
            }
            if (path.equals("/")) {
                send(exchange, 200, "text/html", StubStore.PAGE.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if ("store.example".equals(host) && path.startsWith("/store/")) {
            Blob blob = mStore.get(path.substring("/store/".length()));
            if (blob == null) {
                throw new Refusal(404);
            }
            send(exchange, 200, blob.type, blob.data);
            return;
        }
        Blob blob;
        synchronized (this) {
            blob = mFiles.get(host + path);
        }
        if (blob == null) {
            throw new Refusal(404);
        }
        send(exchange, 200, blob.type, blob.data);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** The caller's number, when hash is the one registered for the number in sender. */
    private String user(String hash, String sender) {
        if (hash == null || hash.isEmpty()) {
            throw new Refusal(401);
        }
        String number = contactNumber(sender);
        User user = number == null ? null : mUsers.get(number);
        if (user == null || !hash.equals(user.hash)) {
            throw new Refusal(403);
        }
        return number;
    }

    private boolean isRegistered(String number) {
        User user = mUsers.get(number);
        return user != null && user.hash != null;
    }

    /** The sender as a push names it: its profile name, number, and picture when it has one. */
    private String pushSender(String self, String sender) {
        User user = mUsers.get(self);
        Matcher matcher = CONTACT.matcher(sender);
        matcher.find();
        String name = user.name != null ? user.name : matcher.group(1);
        return name + " <" + matcher.group(2) + (user.picture != null ? "," + user.picture : "") + ">";
    }

    /** "Ann <+44 2071234567>;Bob <+1 5551234>;" as its entries without the semicolons. */
    private static List<String> recipients(String recipients) {
        List<String> list = new ArrayList<>();
        for (String recipient : (recipients == null ? "" : recipients).split(";")) {
            if (!recipient.trim().isEmpty()) {
                list.add(recipient);
            }
        }
        return list;
    }

    /** "+442071234567" from "Ann <+44 2071234567>;", or null when the contact has no number. */
    private static String contactNumber(String contact) {
        Matcher matcher = CONTACT.matcher(contact == null ? "" : contact);
        if (!matcher.find()) {
            return null;
        }
        String digits = matcher.group(2).replaceAll("[^0-9]", "");
        return matcher.group(2).trim().startsWith("+") && !digits.isEmpty() ? "+" + digits : null;
    }

    private static String number(String countryCode, String national) {
        if (countryCode == null || national == null || !countryCode.matches("\\d{1,3}") || !national.matches("\\d{3,14}")) {
            return null;
        }
        return "+" + countryCode + national;
    }

    /** The key in map for number given as "+442071234567", "44 2071234567" or the national part. */
    private String find(Map<String, ?> map, String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        if (digits.isEmpty() || map.containsKey("+" + digits)) {
            return "+" + digits;
        }
        for (String key : map.keySet()) {
            if (key.endsWith(digits)) {
                return key;
            }
        }
        return "+" + digits;
    }

    private static String key(String url) {
        return url.replaceFirst("^https?://", "").replaceFirst("\\?.*$", "");
    }

    private String hex(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        StringBuilder sb = new StringBuilder();
        for (byte b : random) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The parts of a multipart/form-data body by name; empty parts (as the app sends one) are skipped. */
    private static Map<String, Part> parts(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundary.find()) {
            throw new Refusal(400);
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // A line break in front lets the first delimiter be found like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, Part> parts = new HashMap<>();
        for (int at = indexOf(data, delimiter, 0); at >= 0; ) {
            int start = at + delimiter.length;
            int end = indexOf(data, delimiter, start);
            if (end < 0 || data[start] == '-') {
                break;
            }
            int split = indexOf(data, blank, start + 2);
            if (split >= 0 && split < end) {
                String headers = new String(data, start + 2, split - start - 2, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    Part part = new Part();
                    Matcher filename = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
                    part.filename = filename.find() ? filename.group(1) : null;
                    Matcher type = Pattern.compile("(?im)^content-type:\\s*([^;\\s]+)").matcher(headers);
                    part.type = type.find() ? type.group(1) : null;
                    part.data = Arrays.copyOfRange(data, split + blank.length, end);
                    parts.put(name.group(1), part);
                }
            }
            at = end;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

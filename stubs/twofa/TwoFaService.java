/*
 * Stand-in for the 2FA web service, which can't be reached from here: a SOAP 1.1 server on loopback
 * answering the operations the app calls (method element in the service namespace, parameters as
 * its children; reply <Method>Response/<Method>Result). setUserNotification with BindCheck 0 is the
 * device's registration and sets only the language. Its state is kept in memory, loaded from
 * twofa-data.txt beside this file. Run it alone (after mvn compile):
 *   java -cp target/classes twofa.TwoFaService [port] [data file]
 */
package twofa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Runs a loopback HTTP server that answers SOAP calls from in-memory state read at construction
 * from pipe-separated lines (version, account, announcement, session). For a request, handle takes
 * the first element under Body as the operation and that element's child elements as named
 * parameters, then hands them to call, which runs under the instance lock. A result is wrapped as
 * MethodResponse/MethodResult, and an exception is sent as a status 500 fault. An account counts
 * as bound to a device while its device field is non-empty and equals the token. The account and
 * answer methods let a caller inspect that state.
 */
public class TwoFaService {
    public static final String DEFAULT_DATA = "stubs/twofa/twofa-data.txt";
    static final String NS = "http://twofa.service.example/";

    /** An issued account and what the service holds for it. */
    public static class Account {
        public final String key, company, type;
        public String device = "", channel = "", lang = "EN", functions = "NC";
        long lastCounter;

        Account(String key, String company, String type) {
            this.key = key;
            this.company = company;
            this.type = type;
        }
    }

    private final HttpServer server;
    private String version = "1";
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String[]> announcements = new LinkedHashMap<>();
    private final Map<String, String> waitingSessions = new HashMap<>();
    private final Map<String, String> answers = new HashMap<>();

    public TwoFaService(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("version|")) {
                version = f[1];
            } else if (line.startsWith("account|")) {
                accounts.put(f[1], new Account(f[2], f[3], f[4]));
            } else if (line.startsWith("announcement|")) {
                announcements.put(f[1], new String[]{f[2], f[3], f[4], f[5]});
            } else if (line.startsWith("session|")) {
                waitingSessions.put(f[1], f[2]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TwoFaService service = new TwoFaService(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
        System.out.println("2FA web service stand-in on http://127.0.0.1:" + service.getPort() + "/twofa.asmx");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account account(String accode) {
        return accounts.get(accode);
    }

    /** The answer given to a login approval session, or null. */
    public synchronized String answer(String sessionId) {
        return answers.get(sessionId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = "";
        String reply;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = child(factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getDocumentElement(), "Body");
            Element call = child(body, null);
            method = call.getLocalName();
            Map<String, String> p = new HashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    p.put(n.getLocalName(), n.getTextContent());
                }
            }
            String result = call(method, p);
            reply = "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + escape(result)
                    + "</" + method + "Result></" + method + "Response>";
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e))
                    + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String call(String method, Map<String, String> p) throws GeneralSecurityException {
        switch (method) {
            case "BindUserDevice": {
                Account a = accounts.get(p.get("Accode"));
                if (a == null || !a.key.equals(p.get("EnteredKey")) || !a.company.equals(p.get("CompanyCode"))) {
                    return "-1";
                }
                if (a.device.equals(p.get("DeviceId"))) {
                    return "0";
                }
                a.device = p.get("DeviceId");
                a.channel = p.get("channel");
                return "1";
            }
            case "checkVersion":
                return (Integer.parseInt(p.get("versionNo")) >= Integer.parseInt(version) ? "True;" : "False;") + version;
            case "getUserNotification": {
                List<String> rows = new ArrayList<>();
                for (Map.Entry<String, Account> e : bound(p.get("DeviceToken")).entrySet()) {
                    Account a = e.getValue();
                    rows.add((rows.size() + 1) + "~:~" + e.getKey() + "~:~" + a.lang + "~:~" + a.functions
                            + "~:~" + a.channel + "~:~" + a.key);
                }
                return rows.isEmpty() ? "F" : String.join("~#~", rows);
            }
            case "setUserNotification": {
                Map<String, Account> targets = bound(p.get("DeviceToken"));
                if (p.containsKey("Accode")) {
                    targets.keySet().retainAll(List.of(p.get("Accode")));
                }
                for (Account a : targets.values()) {
                    if ("-1".equals(p.get("BindCheck"))) {
                        a.device = "";
                    } else {
                        a.lang = p.get("Lang");
                        if (!"0".equals(p.get("BindCheck"))) {  // 0: the device's registration
                            a.functions = p.get("FuncSetting");
                        }
                    }
                }
                return targets.isEmpty() ? "F" : "T";
            }
            case "UpdateUserDevicesByBindingKey":
                for (Account a : accounts.values()) {
                    if (!a.device.isEmpty() && a.key.equals(p.get("BindedKey"))) {
                        a.device = p.get("DeviceToken");
                        a.channel = p.get("Channel");
                        return "1";
                    }
                }
                return "0";
            case "getAttentionList": {
                for (Account a : bound(p.get("DeviceToken")).values()) {
                    if (isCurrentCode(a, p.get("OTP"))) {
                        List<String> list = new ArrayList<>();
                        for (Map.Entry<String, String[]> e : announcements.entrySet()) {
                            list.add(e.getKey() + "~:~" + e.getValue()[0] + "~:~" + e.getValue()[1]);
                        }
                        return String.join("~#~", list);
                    }
                }
                return "";
            }
            case "getAttentionDetail": {
                String[] a = announcements.get(p.get("attentionID"));
                return a == null ? "" : a[2] + "~:~" + a[0] + "~:~" + a[3];
            }
            case "SetUserApproval": {
                String session = p.get("SessionID");
                if (!p.get("Accode").equals(waitingSessions.get(session))) {
                    return "F";
                }
                waitingSessions.remove(session);
                answers.put(session, p.get("UserResponse"));
                return "T";
            }
            default:
                throw new IllegalArgumentException("Unknown operation " + method);
        }
    }

    private Map<String, Account> bound(String device) {
        Map<String, Account> result = new LinkedHashMap<>();
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            if (!e.getValue().device.isEmpty() && e.getValue().device.equals(device)) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /** A time-based code of this step or either next to it, or one of the next ten counter codes. */
    private static boolean isCurrentCode(Account a, String otp) throws GeneralSecurityException {
        if (a.type.equals("totp")) {
            long step = System.currentTimeMillis() / 30000;
            for (long s = step - 1; s <= step + 1; s++) {
                if (code(a.key, s).equals(otp)) {
                    return true;
                }
            }
            return false;
        }
        for (long c = a.lastCounter + 1; c <= a.lastCounter + 10; c++) {
            if (code(a.key, c).equals(otp)) {
                a.lastCounter = c;
                return true;
            }
        }
        return false;
    }

    /** RFC 4226: HMAC-SHA1 of the counter, dynamically truncated to six digits. */
    static String code(String base32Key, long counter) throws GeneralSecurityException {
        byte[] key = new byte[base32Key.length() * 5 / 8];
        int buffer = 0, bits = 0, n = 0;
        for (char c : base32Key.toCharArray()) {
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array());
        int o = h[h.length - 1] & 0xF;
        int value = ((h[o] & 0x7F) << 24 | (h[o + 1] & 0xFF) << 16 | (h[o + 2] & 0xFF) << 8 | (h[o + 3] & 0xFF)) % 1000000;
        return String.format("%06d", value);
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("No " + localName + " in " + parent.getLocalName());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

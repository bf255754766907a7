/*
 * Stand-in for the vendor's CLM (certificate lifecycle) server, written from the program's calls
 * (tr.lormelix.clm.CMService and the two controllers). It is not the vendor's server.
 *
 * Accounts and customers come from the data file (system property clm.data, default
 * stubs/clm/data.json); whatever changes is kept in memory only. Messages it "sends" by SMS or
 * e-mail go to standard output and to the outbox file (clm.outbox, default
 * target/clm-outbox.txt), one line each: "<SMS|MAIL> <to> <OTP|PUK|UPDATE> <value>".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ClmServer {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HttpServer server;
    private final Path outbox;
    private final JSONArray accounts;
    // Each customer gains current_serial and current_card once an order completes; each order
    // gains customer_id at load, hard_token_sn when its certificate is issued, and completed.
    private final JSONArray customers;
    private final Map<String, String> tokens = new HashMap<>();            // token -> login or mobile
    private final Map<String, String> otps = new HashMap<>();              // mobile -> last code
    private final Map<String, JSONObject> cards = new HashMap<>();         // card SN -> registercard body
    private final Map<String, X509CertificateHolder> issued = new HashMap<>(); // certificate_id -> cert
    private final Set<String> updateRequests = new HashSet<>();            // TCs with a pending update
    private final List<String> tokenLog = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509CertificateHolder caCert;

    private ClmServer(int port) throws Exception {
        JSONObject data = new JSONObject(Files.readString(Path.of(System.getProperty("clm.data", "stubs/clm/data.json")), UTF_8));
        accounts = data.getJSONArray("accounts");
        customers = data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject c = customers.getJSONObject(i);
            JSONArray orders = c.getJSONArray("orders");
            for (int j = 0; j < orders.length(); j++) {
                orders.getJSONObject(j).put("customer_id", c.getInt("customer_id"));
            }
        }
        outbox = Path.of(System.getProperty("clm.outbox", "target/clm-outbox.txt")).toAbsolutePath();
        Files.createDirectories(outbox.getParent());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        X500Name caName = new X500Name("C=TR,O=Lormelix Test,CN=CLM Stand-in CA");
        long now = System.currentTimeMillis();
        caCert = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, new Date(now), new Date(now + 3650 * DAY), caName, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .build(signer());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ClmServer start(int port) throws Exception {
        return new ClmServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ClmServer server = start(Integer.getInteger("clm.port", 33000));
        System.out.println("CLM stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);

            String token = null;
            if (!path.equals("/hi/login") && !path.equals("/op/login")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
                if (token == null || !tokens.containsKey(token)) {
                    reply(exchange, 401, new JSONObject().put("error", "Missing or unknown bearer token"));
                    return;
                }
            }

            JSONObject out = null;
            if (exchange.getRequestMethod().equals("GET")) {
                String[] parts = path.split("/");
                if (parts.length == 5 && parts[1].equals("certificates")) {
                    out = certificates(parts[2], parts[3], parts[4]);
                }
            } else if (path.startsWith("/completerequest/")) {
                out = result(completeRequest(path.substring("/completerequest/".length())));
            } else {
                out = switch (path) {
                    case "/hi/login" -> result(login("hi", in));
                    case "/op/login" -> result(login("op", in));
                    case "/hi/logout" -> {
                        tokens.remove(token);
                        yield result(new JSONObject().put("success", true));
                    }
                    case "/check-user-tc" -> result(checkUserTc(in));
                    case "/send-otp" -> result(sendOtp(in));
                    case "/verify-otp" -> result(verifyOtp(in));
                    case "/registercard" -> result(registerCard(in));
                    case "/wipeoutcard" -> result(wipeOutCard(in));
                    case "/check_registercard" -> result(checkRegisterCard(in));
                    case "/gethardtoken" -> result(getHardToken(in));
                    case "/getrequest" -> result(getRequest(in));
                    case "/getcertificate" -> result(getCertificate(in));
                    case "/send/puk" -> result(sendPuk(in));
                    case "/update_info_java" -> updateInfo(in);
                    case "/sethardtokenlog" -> {
                        tokenLog.add(in.toString());
                        System.out.println("LOG " + in);
                        yield result(new JSONObject().put("success", true));
                    }
                    default -> null;
                };
            }
            if (out == null) {
                reply(exchange, 404, new JSONObject().put("error", "Unknown path " + path));
            } else {
                reply(exchange, 200, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
        }
    }

    private JSONObject login(String kind, JSONObject in) {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("kind").equals(kind) && a.getString("login").equals(in.optString("login"))
                    && a.getString("password").equals(in.optString("password"))) {
                return new JSONObject().put("success", true).put("token", newToken(a.getString("login")))
                        .put("user_id", a.getInt("user_id")).put("username", a.getString("username"));
            }
        }
        return failure("Wrong login or password");
    }

    private JSONObject checkUserTc(JSONObject in) {
        JSONObject c = customerByTc(in.optString("tc"));
        if (c == null) {
            return failure("No customer with this TC number");
        }
        return new JSONObject().put("success", true).put("customer_id", c.getInt("customer_id"))
                .put("mobile", c.getString("mobile")).put("email", c.getString("email"));
    }

    private JSONObject sendOtp(JSONObject in) throws IOException {
        JSONObject c = customerByTc(in.optString("tc"));
        String mobile = in.optString("mobile");
        if (c == null || !c.getString("mobile").equals(mobile)) {
            return failure("The mobile number is not the customer's");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(mobile, code);
        deliver("SMS", mobile, "OTP", code);
        return new JSONObject().put("success", true);
    }

    private JSONObject verifyOtp(JSONObject in) {
        String mobile = in.optString("mobile");
        String code = otps.get(mobile);
        if (code == null || !code.equals(in.optString("otp"))) {
            return failure("Wrong or expired code");
        }
        otps.remove(mobile);
        return new JSONObject().put("success", true).put("token", newToken(mobile));
    }

    private JSONObject registerCard(JSONObject in) {
        String sn = in.optString("cardHardTokenSN", null);
        if (sn == null) {
            return new JSONObject().put("ResultCode", 1).put("error", "cardHardTokenSN is missing");
        }
        cards.put(sn, in.put("registered", true));
        return new JSONObject().put("ResultCode", 0);
    }

    private JSONObject wipeOutCard(JSONObject in) {
        String sn = in.optString("cardHardTokenSN");
        JSONObject card = cards.get(sn);
        if (card == null) {
            return new JSONObject().put("ResultCode", 1).put("error", "Card not found");
        }
        card.put("registered", false);
        card.remove("pin");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject c = customers.getJSONObject(i);
            if (sn.equals(c.optString("current_card", null))) {
                c.remove("current_card");
            }
        }
        return new JSONObject().put("ResultCode", 0);
    }

    private JSONObject checkRegisterCard(JSONObject in) {
        JSONObject card = cards.get(in.optString("cardHardTokenSN"));
        if (card == null) {
            return new JSONObject().put("ResultCode", 1).put("error", "Card not found");
        }
        return new JSONObject().put("ResultCode", 0).put("PUK", card.optString("puk"));
    }

    private JSONObject getHardToken(JSONObject in) {
        JSONObject card = cards.get(in.optString("hardTokenSN"));
        if (card == null || !card.getBoolean("registered")) {
            return new JSONObject().put("error", "HardToken not found");
        }
        String pin = card.optString("pin");
        return new JSONObject().put("DefaultPIN", pin).put("Message", pin.isEmpty() ? "No PIN registered for this card" : "");
    }

    private JSONObject certificates(String customerId, String sn, String caKey) {
        JSONObject c = null;
        for (int i = 0; i < customers.length(); i++) {
            if (String.valueOf(customers.getJSONObject(i).getInt("customer_id")).equals(customerId)) {
                c = customers.getJSONObject(i);
            }
        }
        boolean expired = caKey.equals("expired");
        JSONObject order = null;
        JSONArray orders = c == null ? new JSONArray() : c.getJSONArray("orders");
        for (int i = 0; i < orders.length() && order == null; i++) {
            if (!orders.getJSONObject(i).optBoolean("completed")) {
                order = orders.getJSONObject(i);
            }
        }
        if (order == null) {
            return expired ? message("no_valid_certificate", "The certificate has expired and there is no order for a new one")
                    : message("no_process", "There is no order to process");
        }
        String type = order.getString("issue_type");
        if (type.equals("issue") && !expired && !caKey.equals("empty")) {
            return message("card_not_empty", "The card already holds a valid certificate");
        }
        String tiedCard = c.optString("current_card", null);
        if (type.equals("reissue") && tiedCard != null && !tiedCard.equals(sn)) {
            return message("wrong_card_for_reissue", "The reissue order is for another card");
        }
        String id = order.getString("certificate_id");
        return new JSONObject().put("certificate_id", id).put("issue_type", type)
                .put("state", issued.containsKey(id) ? "issued" : "pending");
    }

    private JSONObject getRequest(JSONObject in) {
        String id = in.optString("certificateRequestId");
        JSONObject order = order(id);
        if (order == null || order.optBoolean("completed")) {
            return new JSONObject().put("Status", "rejected").put("error", "No open order " + id);
        }
        try {
            JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(Base64.getMimeDecoder().decode(in.getString("csr")));
            PublicKey key = csr.getPublicKey();
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key))) {
                return new JSONObject().put("Status", "rejected").put("error", "The CSR signature is not valid");
            }
            issued.put(id, issue(customerById(order.getInt("customer_id")), key, order.getInt("validity")));
            order.put("hard_token_sn", in.optString("hardTokenSN"));
            return new JSONObject().put("Status", "in progress");
        } catch (Exception e) {
            return new JSONObject().put("Status", "rejected").put("error", "Bad CSR: " + e.getMessage());
        }
    }

    private JSONObject getCertificate(JSONObject in) throws IOException {
        String id = in.optString("certificateRequestId");
        if (order(id) == null) {
            return new JSONObject().put("Status", "rejected").put("error", "No order " + id);
        }
        X509CertificateHolder cert = issued.get(id);
        if (cert == null) {
            return new JSONObject().put("Status", "in progress");
        }
        return new JSONObject().put("Status", "active").put("CertificateB64", Base64.getEncoder().encodeToString(cert.getEncoded()));
    }

    private JSONObject completeRequest(String id) {
        JSONObject order = order(id);
        X509CertificateHolder cert = issued.get(id);
        if (order == null || cert == null) {
            return new JSONObject().put("ResultCode", 1).put("Message", "No issued certificate for request " + id);
        }
        order.put("completed", true);
        customerById(order.getInt("customer_id"))
                .put("current_serial", HexFormat.of().withUpperCase().formatHex(cert.getSerialNumber().toByteArray()))
                .put("current_card", order.getString("hard_token_sn"));
        return new JSONObject().put("ResultCode", 0).put("Message", "Request " + id + " completed");
    }

    private JSONObject sendPuk(JSONObject in) throws IOException {
        JSONObject c = customerByTc(in.optString("tc"));
        JSONObject card = cards.get(in.optString("hard_token_sn"));
        if (c == null) {
            return failure("No customer with this TC number");
        }
        if (card == null || !card.getBoolean("registered") || card.optString("puk").isEmpty()) {
            return failure("The card is not registered");
        }
        String puk = card.getString("puk");
        switch (in.optString("type")) {
            case "mobile" -> deliver("SMS", c.getString("mobile"), "PUK", puk);
            case "email" -> deliver("MAIL", c.getString("email"), "PUK", puk);
            default -> {
                return failure("Unknown type " + in.optString("type"));
            }
        }
        return new JSONObject().put("success", true);
    }

    private JSONObject updateInfo(JSONObject in) throws IOException {
        String tc = in.optString("tc_number");
        JSONObject c = customerByTc(tc);
        if (c == null) {
            return new JSONObject().put("result", new JSONArray().put(new JSONObject().put("error", "Unknown TC number")).put(400));
        }
        if (!updateRequests.add(tc)) {
            return result(new JSONObject().put("result",
                    new JSONArray().put(new JSONObject().put("error", "An update request is already pending")).put(409)));
        }
        String email = in.optString("notify_email", c.getString("email"));
        deliver("MAIL", email, "UPDATE", tc);
        return result(new JSONObject().put("result", new JSONObject().put("success", true)
                .put("result", new JSONObject().put("tc_number", tc).put("notify_email", email))));
    }

    private X509CertificateHolder issue(JSONObject c, PublicKey key, int validity) throws Exception {
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.C, "TR")
                .addRDN(BCStyle.O, c.getString("organization"))
                .addRDN(BCStyle.CN, c.getString("full_name"))
                .addRDN(BCStyle.SERIALNUMBER, c.getString("tc"))
                .build();
        long now = System.currentTimeMillis();
        Date notAfter = new Date(now + validity * DAY);
        Date notBefore = validity > 0 ? new Date(now) : new Date(notAfter.getTime() - 365 * DAY);
        BigInteger serial = new BigInteger(64, random).add(BigInteger.ONE);
        return new JcaX509v3CertificateBuilder(caCert.getSubject(), serial, notBefore, notAfter, subject, key)
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
                .build(signer());
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    }

    private JSONObject customerByTc(String tc) {
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).getString("tc").equals(tc)) {
                return customers.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject customerById(int id) {
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).getInt("customer_id") == id) {
                return customers.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject order(String id) {
        for (int i = 0; i < customers.length(); i++) {
            JSONArray orders = customers.getJSONObject(i).getJSONArray("orders");
            for (int j = 0; j < orders.length(); j++) {
                if (orders.getJSONObject(j).getString("certificate_id").equals(id)) {
                    return orders.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private String newToken(String owner) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, owner);
        return token;
    }

    private void deliver(String channel, String to, String what, String value) throws IOException {
        String line = channel + " " + to + " " + what + " " + value;
        System.out.println(line);
        Files.writeString(outbox, line + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static JSONObject result(JSONObject result) {
        return new JSONObject().put("result", result);
    }

    private static JSONObject failure(String error) {
        return new JSONObject().put("success", false).put("error", error);
    }

    private static JSONObject message(String code, String message) {
        return new JSONObject().put("message_code", code).put("message", message);
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}

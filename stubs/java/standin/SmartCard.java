/*
 * Stand-in for the smart card and its PKCS#11 middleware, written from the project's callers
 * (SecurityUtil, CardKeyPairGeneration, PKCS11CertificationRequest, the card controllers). It is
 * not a vendor's card or middleware.
 *
 * The card lives in the JSON file named by the system property card.file (with several paths
 * joined by the path separator, the first one; the reader shows them all). The file holds the ATR,
 * the token texts, PIN and PUK with their failure counts, and the objects, each a handle and an
 * attribute map keyed by CKA_ name ("0x..." for vendor attributes): booleans and numbers as JSON,
 * CKA_LABEL as text, other byte values in hex. The file is read on every call and written back
 * after every change. Sessions and the login state are kept in memory and start afresh whenever
 * card.file names another card.
 */
package standin;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.*;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SmartCard {

    public static final long SLOT_ID = 0L;

    private static final int MAX_TRIES = 3;

    private static final int MIN_PIN_LENGTH = 4;

    private static final int MAX_PIN_LENGTH = 16;

    private static SmartCard current;

    // Session handles are unique across cards, so a handle of an earlier card is invalid here.
    private static long nextSessionHandle = 1;

    private final String path;

    private final Map<Long, OpenSession> sessions = new HashMap<>();

    // CKU_USER, CKU_SO, or -1 while nobody is logged in
    private long loggedIn = -1;

    private static class OpenSession {
        final boolean readWrite;
        List<Long> found;
        Long signKey;

        OpenSession(boolean readWrite) {
            this.readWrite = readWrite;
        }
    }

    private SmartCard(String path) {
        this.path = path;
    }

    /** The paths of card.file, one per reader; none when it is unset or empty. */
    public static List<String> paths() {
        String cardFile = System.getProperty("card.file", "");
        List<String> paths = new ArrayList<>();
        if (!cardFile.isEmpty()) {
            paths.addAll(Arrays.asList(cardFile.split(Pattern.quote(File.pathSeparator))));
        }
        return paths;
    }

    /** The card of the first path of card.file; a new one (no sessions, nobody in) when it changed. */
    public static synchronized SmartCard current() {
        List<String> paths = paths();
        String first = paths.isEmpty() ? "" : paths.get(0);
        if (current == null || !current.path.equals(first)) {
            current = new SmartCard(first);
        }
        return current;
    }

    /** The card behind the given slot: there is one slot, present while card.file is set. */
    public static SmartCard slot(long slotID) throws PKCS11Exception {
        SmartCard card = current();
        if (slotID != SLOT_ID || !card.hasReader()) {
            throw new PKCS11Exception(CKR_SLOT_ID_INVALID);
        }
        return card;
    }

    /** The ATR written in the card file at the given path. */
    public static byte[] atr(String path) throws IOException {
        return HexFormat.of().parseHex(readFile(path).get("atr").getAsString());
    }

    public boolean hasReader() {
        return !path.isEmpty();
    }

    public boolean isPresent() {
        return hasReader() && new File(path).isFile();
    }

    public synchronized CK_SLOT_INFO slotInfo() {
        CK_SLOT_INFO info = new CK_SLOT_INFO();
        info.slotDescription = pad("Stand-in Reader 0", 64);
        info.flags = isPresent() ? CKF_TOKEN_PRESENT : 0L;
        return info;
    }

    public synchronized CK_TOKEN_INFO tokenInfo() throws PKCS11Exception {
        JsonObject card = read();
        // Only these four texts are filled; flags and the PIN length fields stay zero, so the
        // token reports neither a locked PIN nor the 4 to 16 characters it enforces, unlike a
        // PKCS#11 token, which gives its flags and PIN limits in CK_TOKEN_INFO.
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        info.label = pad(card.get("label").getAsString(), 32);
        info.manufacturerID = pad(card.get("manufacturerId").getAsString(), 32);
        info.model = pad(card.get("model").getAsString(), 16);
        info.serialNumber = pad(card.get("serialNumber").getAsString(), 16);
        return info;
    }

    // ---- sessions and login

    public synchronized long openSession(boolean readWrite) throws PKCS11Exception {
        read();
        long handle;
        synchronized (SmartCard.class) {
            handle = nextSessionHandle++;
        }
        sessions.put(handle, new OpenSession(readWrite));
        return handle;
    }

    public synchronized void closeSession(long hSession) throws PKCS11Exception {
        session(hSession);
        sessions.remove(hSession);
        if (sessions.isEmpty()) {
            loggedIn = -1;
        }
    }

    public synchronized void closeAllSessions() {
        sessions.clear();
        loggedIn = -1;
    }

    public synchronized void login(long hSession, long userType, char[] pin) throws PKCS11Exception {
        session(hSession);
        // A security-officer login here ignores any open read-only session, where PKCS#11 answers
        // CKR_SESSION_READ_ONLY_EXISTS while one is open.
        if (userType != CKU_USER && userType != CKU_SO) {
            throw new PKCS11Exception(CKR_USER_TYPE_INVALID);
        }
        if (loggedIn == userType) {
            throw new PKCS11Exception(CKR_USER_ALREADY_LOGGED_IN);
        }
        if (loggedIn != -1) {
            throw new PKCS11Exception(CKR_USER_ANOTHER_ALREADY_LOGGED_IN);
        }
        checkLength(pin);
        JsonObject card = read();
        verify(card, userType == CKU_SO ? "puk" : "pin", pin);
        loggedIn = userType;
    }

    public synchronized void logout(long hSession) throws PKCS11Exception {
        session(hSession);
        if (loggedIn == -1) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
        loggedIn = -1;
    }

    /** Changes the PUK while the security officer is in, else the PIN. */
    public synchronized void setPIN(long hSession, char[] oldPin, char[] newPin) throws PKCS11Exception {
        OpenSession session = session(hSession);
        if (!session.readWrite) {
            throw new PKCS11Exception(CKR_SESSION_READ_ONLY);
        }
        checkLength(newPin);
        JsonObject card = read();
        String which = loggedIn == CKU_SO ? "puk" : "pin";
        verify(card, which, oldPin);
        card.addProperty(which, new String(newPin));
        write(card);
    }

    /** Sets the PIN and unlocks it; only the security officer may. */
    public synchronized void initPIN(long hSession, char[] pin) throws PKCS11Exception {
        OpenSession session = session(hSession);
        if (loggedIn != CKU_SO) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
        if (!session.readWrite) {
            throw new PKCS11Exception(CKR_SESSION_READ_ONLY);
        }
        checkLength(pin);
        JsonObject card = read();
        card.addProperty("pin", new String(pin));
        card.addProperty("pinFailures", 0);
        write(card);
    }

    // ---- objects

    public synchronized long createObject(long hSession, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        OpenSession session = session(hSession);
        Map<Long, Object> attributes = attributes(template);
        checkWrite(session, attributes);
        JsonObject card = read();
        // Every object goes into the card file whatever its CKA_TOKEN, so it outlives its session,
        // where PKCS#11 destroys session objects (CKA_TOKEN false) when the session that made them
        // closes.
        long handle = add(card, attributes);
        write(card);
        return handle;
    }

    public synchronized void destroyObject(long hSession, long hObject) throws PKCS11Exception {
        OpenSession session = session(hSession);
        JsonObject card = read();
        Map<Long, Map<Long, Object>> objects = objects(card);
        Map<Long, Object> attributes = objects.get(hObject);
        if (attributes == null) {
            throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        }
        checkWrite(session, attributes);
        objects.remove(hObject);
        setObjects(card, objects);
        write(card);
    }

    public synchronized CK_ATTRIBUTE[] getAttributes(long hSession, long hObject) throws PKCS11Exception {
        session(hSession);
        Map<Long, Object> attributes = objects(read()).get(hObject);
        if (attributes == null) {
            throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        }
        // All attributes come back, private exponent and primes included, and CKA_PRIVATE objects
        // need no login here; a PKCS#11 token answers CKR_ATTRIBUTE_SENSITIVE for sensitive or
        // unextractable values and hides private objects from a session where the user is not
        // logged in.
        List<CK_ATTRIBUTE> ckAttributes = new ArrayList<>();
        for (Map.Entry<Long, Object> entry : attributes.entrySet()) {
            CK_ATTRIBUTE ckAttribute = new CK_ATTRIBUTE();
            ckAttribute.type = entry.getKey();
            ckAttribute.pValue = entry.getValue();
            ckAttributes.add(ckAttribute);
        }
        return ckAttributes.toArray(new CK_ATTRIBUTE[0]);
    }

    /**
     * Starts a search for the objects holding every attribute of the template, whoever is logged
     * in. A search left unfinished is replaced.
     */
    public synchronized void findObjectsInit(long hSession, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        // PKCS#11 answers CKR_OPERATION_ACTIVE when a search is already active and leaves
        // CKA_PRIVATE objects out unless the user is logged in; this stub does neither.
        OpenSession session = session(hSession);
        Map<Long, Object> wanted = attributes(template);
        List<Long> found = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, Object>> object : objects(read()).entrySet()) {
            if (matches(object.getValue(), wanted)) {
                found.add(object.getKey());
            }
        }
        session.found = found;
    }

    public synchronized long[] findObjects(long hSession, int maxObjectCount) throws PKCS11Exception {
        OpenSession session = session(hSession);
        if (session.found == null) {
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        }
        int count = Math.min(maxObjectCount, session.found.size());
        long[] handles = new long[count];
        for (int i = 0; i < count; i++) {
            handles[i] = session.found.remove(0);
        }
        return handles;
    }

    public synchronized void findObjectsFinal(long hSession) throws PKCS11Exception {
        OpenSession session = session(hSession);
        if (session.found == null) {
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        }
        session.found = null;
    }

    // ---- signing and key generation

    public synchronized void signInit(long hSession, long mechanism, long hKey) throws PKCS11Exception {
        OpenSession session = session(hSession);
        if (mechanism != CKM_RSA_PKCS) {
            throw new PKCS11Exception(CKR_MECHANISM_INVALID);
        }
        Map<Long, Object> key = objects(read()).get(hKey);
        if (key == null) {
            throw new PKCS11Exception(CKR_KEY_HANDLE_INVALID);
        }
        if (!Long.valueOf(CKO_PRIVATE_KEY).equals(key.get(CKA_CLASS))
                || !Long.valueOf(CKK_RSA).equals(key.get(CKA_KEY_TYPE))) {
            throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
        }
        if (!Boolean.TRUE.equals(key.get(CKA_SIGN))) {
            throw new PKCS11Exception(CKR_KEY_FUNCTION_NOT_PERMITTED);
        }
        if (loggedIn != CKU_USER) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
        session.signKey = hKey;
    }

    /**
     * PKCS#1 v1.5 signature (block type 1) of the data as given, with the key's private exponent
     * or, when it has none, its CRT parts.
     */
    public synchronized byte[] sign(long hSession, byte[] data) throws PKCS11Exception {
        OpenSession session = session(hSession);
        if (session.signKey == null) {
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        }
        Map<Long, Object> key = objects(read()).get(session.signKey);
        session.signKey = null;
        if (key == null) {
            throw new PKCS11Exception(CKR_KEY_HANDLE_INVALID);
        }
        if (loggedIn != CKU_USER) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
        BigInteger modulus = number(key, CKA_MODULUS);
        int length = (modulus.bitLength() + 7) / 8;
        if (data.length > length - 11) {
            throw new PKCS11Exception(CKR_DATA_LEN_RANGE);
        }
        byte[] block = new byte[length];
        block[1] = 1;
        Arrays.fill(block, 2, length - data.length - 1, (byte) 0xFF);
        System.arraycopy(data, 0, block, length - data.length, data.length);
        BigInteger message = new BigInteger(1, block);
        BigInteger signature;
        if (key.containsKey(CKA_PRIVATE_EXPONENT)) {
            signature = message.modPow(number(key, CKA_PRIVATE_EXPONENT), modulus);
        } else {
            BigInteger p = number(key, CKA_PRIME_1);
            BigInteger q = number(key, CKA_PRIME_2);
            BigInteger m1 = message.modPow(number(key, CKA_EXPONENT_1), p);
            BigInteger m2 = message.modPow(number(key, CKA_EXPONENT_2), q);
            BigInteger h = number(key, CKA_COEFFICIENT).multiply(m1.subtract(m2)).mod(p);
            signature = m2.add(h.multiply(q));
        }
        byte[] bytes = unsigned(signature);
        byte[] result = new byte[length];
        System.arraycopy(bytes, 0, result, length - bytes.length, bytes.length);
        return result;
    }

    /**
     * A new RSA key pair of the public template's CKA_MODULUS_BITS and CKA_PUBLIC_EXPONENT (65537
     * when absent), stored with every template attribute. Returns the public and private handles.
     */
    public synchronized long[] generateKeyPair(long hSession, long mechanism, CK_ATTRIBUTE[] publicKeyTemplate,
            CK_ATTRIBUTE[] privateKeyTemplate) throws PKCS11Exception {
        OpenSession session = session(hSession);
        if (mechanism != CKM_RSA_PKCS_KEY_PAIR_GEN) {
            throw new PKCS11Exception(CKR_MECHANISM_INVALID);
        }
        Map<Long, Object> publicKey = attributes(publicKeyTemplate);
        Map<Long, Object> privateKey = attributes(privateKeyTemplate);
        publicKey.put(CKA_CLASS, CKO_PUBLIC_KEY);
        publicKey.put(CKA_KEY_TYPE, CKK_RSA);
        privateKey.put(CKA_CLASS, CKO_PRIVATE_KEY);
        privateKey.put(CKA_KEY_TYPE, CKK_RSA);
        checkWrite(session, publicKey);
        checkWrite(session, privateKey);
        if (loggedIn != CKU_USER) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
        if (!(publicKey.get(CKA_MODULUS_BITS) instanceof Long)) {
            throw new PKCS11Exception(CKR_TEMPLATE_INCOMPLETE);
        }
        BigInteger exponent = publicKey.containsKey(CKA_PUBLIC_EXPONENT)
                ? number(publicKey, CKA_PUBLIC_EXPONENT) : RSAKeyGenParameterSpec.F4;
        RSAPrivateCrtKey key;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(((Long) publicKey.get(CKA_MODULUS_BITS)).intValue(), exponent));
            key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        } catch (GeneralSecurityException e) {
            throw new PKCS11Exception(CKR_FUNCTION_FAILED);
        }
        publicKey.put(CKA_MODULUS, unsigned(key.getModulus()));
        publicKey.put(CKA_PUBLIC_EXPONENT, unsigned(exponent));
        privateKey.put(CKA_MODULUS, unsigned(key.getModulus()));
        privateKey.put(CKA_PUBLIC_EXPONENT, unsigned(exponent));
        privateKey.put(CKA_PRIVATE_EXPONENT, unsigned(key.getPrivateExponent()));
        privateKey.put(CKA_PRIME_1, unsigned(key.getPrimeP()));
        privateKey.put(CKA_PRIME_2, unsigned(key.getPrimeQ()));
        privateKey.put(CKA_EXPONENT_1, unsigned(key.getPrimeExponentP()));
        privateKey.put(CKA_EXPONENT_2, unsigned(key.getPrimeExponentQ()));
        privateKey.put(CKA_COEFFICIENT, unsigned(key.getCrtCoefficient()));
        JsonObject card = read();
        long[] handles = { add(card, publicKey), add(card, privateKey) };
        write(card);
        return handles;
    }

    // ---- helpers

    private OpenSession session(long hSession) throws PKCS11Exception {
        OpenSession session = sessions.get(hSession);
        if (session == null) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }
        return session;
    }

    private void checkWrite(OpenSession session, Map<Long, Object> attributes) throws PKCS11Exception {
        if (!session.readWrite) {
            throw new PKCS11Exception(CKR_SESSION_READ_ONLY);
        }
        if (Boolean.TRUE.equals(attributes.get(CKA_PRIVATE)) && loggedIn != CKU_USER) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
    }

    private static void checkLength(char[] pin) throws PKCS11Exception {
        if (pin.length < MIN_PIN_LENGTH || pin.length > MAX_PIN_LENGTH) {
            throw new PKCS11Exception(CKR_PIN_LEN_RANGE);
        }
    }

    /** Compares a PIN or PUK ("pin" or "puk"), counting failures; the third in a row locks it. */
    private void verify(JsonObject card, String which, char[] value) throws PKCS11Exception {
        String failuresName = which + "Failures";
        int failures = card.has(failuresName) ? card.get(failuresName).getAsInt() : 0;
        if (failures >= MAX_TRIES) {
            throw new PKCS11Exception(CKR_PIN_LOCKED);
        }
        if (!card.get(which).getAsString().equals(new String(value))) {
            failures++;
            card.addProperty(failuresName, failures);
            write(card);
            throw new PKCS11Exception(failures >= MAX_TRIES ? CKR_PIN_LOCKED : CKR_PIN_INCORRECT);
        }
        if (failures > 0) {
            card.addProperty(failuresName, 0);
            write(card);
        }
    }

    /** A template as the card keeps it: Boolean, Long or byte[] values (texts as UTF-8). */
    private static Map<Long, Object> attributes(CK_ATTRIBUTE[] template) throws PKCS11Exception {
        Map<Long, Object> attributes = new LinkedHashMap<>();
        for (CK_ATTRIBUTE ckAttribute : template) {
            Object value = ckAttribute.pValue;
            if (value instanceof Number) {
                value = ((Number) value).longValue();
            } else if (value instanceof String) {
                value = ((String) value).getBytes(StandardCharsets.UTF_8);
            } else if (value instanceof char[]) {
                value = new String((char[]) value).getBytes(StandardCharsets.UTF_8);
            } else if (!(value instanceof Boolean) && !(value instanceof byte[])) {
                throw new PKCS11Exception(CKR_ATTRIBUTE_VALUE_INVALID);
            }
            attributes.put(ckAttribute.type, value);
        }
        return attributes;
    }

    private static boolean matches(Map<Long, Object> object, Map<Long, Object> wanted) {
        for (Map.Entry<Long, Object> entry : wanted.entrySet()) {
            Object value = object.get(entry.getKey());
            boolean same = value instanceof byte[] && entry.getValue() instanceof byte[]
                    ? Arrays.equals((byte[]) value, (byte[]) entry.getValue())
                    : entry.getValue().equals(value);
            if (!same) {
                return false;
            }
        }
        return true;
    }

    private static BigInteger number(Map<Long, Object> key, long type) throws PKCS11Exception {
        if (!(key.get(type) instanceof byte[])) {
            throw new PKCS11Exception(CKR_FUNCTION_FAILED);
        }
        return new BigInteger(1, (byte[]) key.get(type));
    }

    private static byte[] unsigned(BigInteger number) {
        byte[] bytes = number.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static char[] pad(String text, int width) {
        char[] padded = new char[width];
        Arrays.fill(padded, ' ');
        text.getChars(0, Math.min(text.length(), width), padded, 0);
        return padded;
    }

    // ---- the card file

    private JsonObject read() throws PKCS11Exception {
        // When the card file vanishes the sessions stay open and each call answers
        // CKR_TOKEN_NOT_PRESENT, whereas PKCS#11 closes every session of a token that is removed.
        if (!isPresent()) {
            throw new PKCS11Exception(CKR_TOKEN_NOT_PRESENT);
        }
        try {
            return readFile(path);
        } catch (IOException | RuntimeException e) {
            throw new PKCS11Exception(CKR_DEVICE_ERROR);
        }
    }

    private static JsonObject readFile(String path) throws IOException {
        return JsonParser.parseString(Files.readString(Path.of(path))).getAsJsonObject();
    }

    private void write(JsonObject card) throws PKCS11Exception {
        try {
            Files.writeString(Path.of(path),
                    new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(card) + "\n");
        } catch (IOException e) {
            throw new PKCS11Exception(CKR_DEVICE_ERROR);
        }
    }

    private static Map<Long, Map<Long, Object>> objects(JsonObject card) {
        Map<Long, Map<Long, Object>> objects = new LinkedHashMap<>();
        for (JsonElement element : card.getAsJsonArray("objects")) {
            JsonObject object = element.getAsJsonObject();
            Map<Long, Object> attributes = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("attributes").entrySet()) {
                long type = type(entry.getKey());
                JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
                if (value.isBoolean()) {
                    attributes.put(type, value.getAsBoolean());
                } else if (value.isNumber()) {
                    attributes.put(type, value.getAsLong());
                } else if (type == CKA_LABEL) {
                    attributes.put(type, value.getAsString().getBytes(StandardCharsets.UTF_8));
                } else {
                    attributes.put(type, HexFormat.of().parseHex(value.getAsString()));
                }
            }
            objects.put(object.get("handle").getAsLong(), attributes);
        }
        return objects;
    }

    private static void setObjects(JsonObject card, Map<Long, Map<Long, Object>> objects) {
        JsonArray array = new JsonArray();
        for (Map.Entry<Long, Map<Long, Object>> object : objects.entrySet()) {
            JsonObject attributes = new JsonObject();
            for (Map.Entry<Long, Object> entry : object.getValue().entrySet()) {
                Object value = entry.getValue();
                String name = PKCS11Exception.name("CKA_", entry.getKey());
                if (value instanceof Boolean) {
                    attributes.addProperty(name, (Boolean) value);
                } else if (value instanceof Long) {
                    attributes.addProperty(name, (Long) value);
                } else if (entry.getKey() == CKA_LABEL) {
                    attributes.addProperty(name, new String((byte[]) value, StandardCharsets.UTF_8));
                } else {
                    attributes.addProperty(name, HexFormat.of().withUpperCase().formatHex((byte[]) value));
                }
            }
            JsonObject json = new JsonObject();
            json.addProperty("handle", object.getKey());
            json.add("attributes", attributes);
            array.add(json);
        }
        card.add("objects", array);
    }

    private static long add(JsonObject card, Map<Long, Object> attributes) {
        Map<Long, Map<Long, Object>> objects = objects(card);
        long handle = 1;
        for (long existing : objects.keySet()) {
            handle = Math.max(handle, existing + 1);
        }
        objects.put(handle, attributes);
        setObjects(card, objects);
        return handle;
    }

    private static long type(String name) {
        if (name.startsWith("0x")) {
            return Long.parseLong(name.substring(2), 16);
        }
        try {
            return PKCS11Constants.class.getField(name).getLong(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unknown attribute " + name, e);
        }
    }
}

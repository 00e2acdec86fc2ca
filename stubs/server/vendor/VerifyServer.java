package vendor;

/*
 * Stand-in for the vendor's verify server (api.vendor.example), which can't be had here. It
 * answers POST /antispoofingApi/face/v8/faceVerify over HTTPS on 127.0.0.1:443 for the one app id
 * and app key it is started with: it decrypts data_content (Base64 of AES/ECB/PKCS5 with the
 * Base64-decoded app key), reads photo, trans_id and trade_date, and scores the photo. The hosts
 * file beside it and the build's keystore point the client at it.
 *
 * Alone: java stubs/server/vendor/VerifyServer.java <appId> <appKey>
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VerifyServer implements Closeable {

    public static final String PATH = "/antispoofingApi/face/v8/faceVerify";

    private final HttpsServer server;
    private final String appId;
    private final byte[] aesKey;

    private VerifyServer(String appId, String appKey) throws Exception {
        this.appId = appId;
        this.aesKey = Base64.getDecoder().decode(appKey);
        String keystore = System.getProperty("javax.net.ssl.trustStore", "target/verify-server.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            try {
                answer = answer(body);
            } catch (RuntimeException e) {
                answer = failure("malformed request");
            }
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public static VerifyServer start(String appId, String appKey) throws Exception {
        return new VerifyServer(appId, appKey);
    }

    public static void main(String[] args) throws Exception {
        start(args[0], args[1]);
        System.out.println("verify server on https://127.0.0.1:443" + PATH);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    String answer(String body) {
        if (!appId.equals(field(body, "app_key"))) {
            return failure("unknown app_key");
        }
        String data;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            data = new String(cipher.doFinal(Base64.getMimeDecoder().decode(field(body, "data_content"))),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return failure("data_content does not decrypt");
        }
        String photo = field(data, "photo");
        if (field(data, "trans_id").isEmpty() || field(data, "trade_date").isEmpty()) {
            return failure("trans_id and trade_date are required");
        }
        if (photo.isEmpty()) {
            return "{\"success\":true,\"data\":{\"code\":\"4\"}}";
        }
        byte[] pixels = Base64.getMimeDecoder().decode(photo);
        int min = 255, max = 0;
        for (byte pixel : pixels) {
            min = Math.min(min, pixel & 0xff);
            max = Math.max(max, pixel & 0xff);
        }
        if (min == max) {
            return "{\"success\":true,\"data\":{\"code\":\"3\"}}";
        }
        // The photo's contrast, as a share of the full luma range.
        String score = String.format(Locale.ROOT, "%.2f", (max - min) * 100f / 255);
        return "{\"success\":true,\"data\":{\"code\":\"0\",\"score\":\"" + score + "\"}}";
    }

    private static String failure(String message) {
        return "{\"success\":false,\"errorMsg\":\"" + message + "\"}";
    }

    /** The string value of a top-level field of a JSON object, "" when there is none. */
    static String field(String json, String name) {
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) {
            return "";
        }
        int i = json.indexOf('"', json.indexOf(':', at + name.length() + 2)) + 1;
        if (i == 0) {
            return "";
        }
        StringBuilder value = new StringBuilder();
        for (char c = json.charAt(i); c != '"'; c = json.charAt(++i)) {
            if (c == '\\') {
                c = json.charAt(++i);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u': c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; break;
                    default: break;
                }
            }
            value.append(c);
        }
        return value.toString();
    }
}

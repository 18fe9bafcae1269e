/*
 * Stand-in for the servers the app calls, which can't be had here: the app's backend
 * (getdata.php, sendotp.php, verifyotp.php and the product files) and Cloud Vision's
 * images:annotate. One HTTPS server on port 443; the hosts file beside it and the JVM's trust
 * store point the app's own addresses at it. Products come from products.json beside it; text
 * detection runs Debian's tesseract; no served package detects logos, so none are found.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final File DIR = new File("stubs/standin");
    private static HttpsServer server;

    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on port 443");
    }

    /** Starts the server once per JVM: the key store is the one javax.net.ssl.trustStore names. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        final StandInServer handlers = new StandInServer();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handlers.handle(exchange);
            }
        });
        server.start();
    }

    /** Takes the server down, as a lost connection would. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
            }
            if (path.startsWith("/product/files/") && new File(DIR, path.substring(15)).isFile()) {
                String type = path.endsWith(".png") ? "image/png" : "audio/mpeg";
                respond(exchange, 200, type, Files.readAllBytes(new File(DIR, path.substring(15)).toPath()));
                return;
            }
            // No API key is checked here; Cloud Vision refuses an images:annotate call that
            // carries no key or credential.
            String json = path.equals("/product/api/getdata.php") ? getData(form(body))
                    : path.equals("/store/api/sendotp.php") ? sendOtp(form(body))
                    : path.equals("/store/api/verifyotp.php") ? verifyOtp(form(body))
                    : path.equals("/v1/images:annotate") ? annotate(new String(body, StandardCharsets.UTF_8))
                    : null;
            if (json == null) {
                respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The posted company's product, or a failure without any product field. */
    private String getData(Map<String, String> form) throws IOException, JSONException {
        JSONObject products = new JSONObject(new String(Files.readAllBytes(new File(DIR, "products.json").toPath()), StandardCharsets.UTF_8));
        JSONObject product = products.optJSONObject(String.valueOf(form.get("cname")));
        if (product == null) {
            return status("failure", "No product for this company");
        }
        return product.toString();
    }

    /** A new 4-digit code for the (company, phone) pair; printing it is the SMS gateway's part. */
    private String sendOtp(Map<String, String> form) throws JSONException {
        String phone = form.get("phone");
        if (phone == null || !phone.matches("[0-9]+") || form.get("cname") == null) {
            return status("failure", "Invalid phone number");
        }
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        codes.put(form.get("cname") + "\n" + phone, code);
        System.out.println("SMS to " + phone + ": your OTP for " + form.get("cname") + " is " + code);
        return status("success", "OTP sent");
    }

    private String verifyOtp(Map<String, String> form) throws JSONException {
        String key = form.get("cname") + "\n" + form.get("phone");
        String code = codes.get(key);
        if (code == null || !code.equals(form.get("otp"))) {
            return status("failure", "Invalid OTP");
        }
        codes.remove(key);
        return status("success", "OTP verified");
    }

    /** TEXT_DETECTION by tesseract on each image; logoAnnotations stay empty. */
    private String annotate(String body) throws Exception {
        // A failure on any one image makes the whole call a 500 here; Cloud Vision reports a
        // failed image in that image's own response and still answers the others.
        JSONArray requests = new JSONObject(body).getJSONArray("requests");
        JSONArray responses = new JSONArray();
        // Each request's features and maxResults are ignored here and text is always detected;
        // Cloud Vision runs only the feature types a request names.
        for (int i = 0; i < requests.length(); i++) {
            // bytes fields may come in either base64 alphabet; the Vision client sends the URL-safe one
            String content = requests.getJSONObject(i).getJSONObject("image").getString("content");
            byte[] image = Base64.getUrlDecoder().decode(content.replace('+', '-').replace('/', '_'));
            String text = ocr(image);
            JSONObject response = new JSONObject();
            if (!text.isEmpty()) {
                // Only the whole-text entry is given here; Cloud Vision follows it with one entry
                // per word, each with a bounding polygon.
                response.put("textAnnotations", new JSONArray().put(new JSONObject().put("description", text)));
            }
            responses.put(response);
        }
        return new JSONObject().put("responses", responses).toString();
    }

    private static String ocr(byte[] image) throws Exception {
        File file = File.createTempFile("annotate", ".img");
        try {
            Files.write(file.toPath(), image);
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            tesseract.waitFor(60, TimeUnit.SECONDS);
            return text.trim();
        } finally {
            file.delete();
        }
    }

    private static String status(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message).toString();
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

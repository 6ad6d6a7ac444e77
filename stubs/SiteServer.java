/*
 * Stand-in for the hosts the app calls, none of which can be reached from here: the recipe site
 * (allrecipes.com), google.com (the connection probe) and config.example (the remote ads switch).
 * It is not those sites. It serves search result pages, recipe pages and images made from the
 * recipes in stubs/recipes.txt, and the ads switch from stubs/ads.txt, in the form the app's
 * parsing reads. The app's JVM reaches it through stubs/hosts, which maps those names to this
 * machine; the app's URLs are unchanged.
 *
 * Start it from the project folder (as root: it takes ports 80 and 443):
 *     java stubs/SiteServer.java [data folder, default stubs]
 * It prints "ready" once both ports answer.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    static final int PAGE_SIZE = 4;
    static final String SITE = "http://allrecipes.com";

    static Path data;
    /** Each recipe: id, title, ingredients split by ';', directions split by ';'. */
    static final List<String[]> recipes = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        data = Path.of(args.length > 0 ? args[0] : "stubs");
        for (String line : Files.readAllLines(data.resolve("recipes.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                recipes.add(line.split("\\|"));
            }
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        HttpServer site = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        site.createContext("/", SiteServer::site);

        // config.example over HTTPS, with the self-signed certificate that the test JVM trusts.
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("site.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer config = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        config.setHttpsConfigurator(new HttpsConfigurator(tls));
        config.createContext("/cookista",
                exchange -> send(exchange, 200, "text/plain", Files.readAllBytes(data.resolve("ads.txt"))));

        site.start();
        config.start();
        System.out.println("ready");
    }

    static void site(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String path = exchange.getRequestURI().getPath();
        String[] recipe = path.startsWith("/recipe/") ? find(path.substring(8)) : null;
        if (host.startsWith("google.com")) {
            send(exchange, 200, "text/html", "<html><body>online</body></html>");
        } else if (path.equals("/search/results/")) {
            search(exchange);
        } else if (recipe != null) {
            recipe(exchange, recipe);
        } else if (path.startsWith("/images/") && path.endsWith(".png")) {
            image(exchange, path.substring(8, path.length() - 4));
        } else {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        }
    }

    /** ?wt=TERM&page=N: the recipes whose title holds every word of TERM, PAGE_SIZE a page. */
    static void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String term = query.getOrDefault("wt", "").toLowerCase().trim();
        List<String[]> matches = new ArrayList<>();
        for (String[] recipe : recipes) {
            boolean all = true;
            for (String word : term.isEmpty() ? new String[0] : term.split("\\s+")) {
                all &= recipe[1].toLowerCase().contains(word);
            }
            if (all) {
                matches.add(recipe);
            }
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(page * PAGE_SIZE, matches.size()); i++) {
            String[] recipe = matches.get(i);
            html.append("<ar-save-item data-type=\"'Recipe'\" data-id=\"").append(recipe[0])
                    .append("\" data-name=\"&quot;").append(escape(recipe[1]))
                    .append("&quot;\" data-imageurl=\"'").append(SITE).append("/images/").append(recipe[0])
                    .append(".png'\"></ar-save-item>\n");
        }
        send(exchange, 200, "text/html", html.append("</body></html>").toString());
    }

    static void recipe(HttpExchange exchange, String[] recipe) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>\n<h1>").append(escape(recipe[1])).append("</h1>\n")
                .append("<img class=\"rec-photo\" src=\"").append(SITE).append("/images/").append(recipe[0]).append(".png\">\n");
        for (String ingredient : recipe[2].split(";")) {
            html.append("<li><span itemprop=\"ingredients\">").append(escape(ingredient)).append("</span></li>\n");
        }
        for (String direction : recipe[3].split(";")) {
            html.append("<li><span class=\"recipe-directions__list--item\">").append(escape(direction)).append("</span></li>\n");
        }
        send(exchange, 200, "text/html", html.append("</body></html>").toString());
    }

    /** A small PNG of one colour, made from the name on each request. */
    static void image(HttpExchange exchange, String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor(Math.floorMod(name.hashCode() * 5, 12) / 12f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    static String[] find(String id) {
        for (String[] recipe : recipes) {
            if (recipe[0].equals(id)) {
                return recipe;
            }
        }
        return null;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the recognition web API that the app posts to, which can't be had here. JDK only;
 * groups and samples live in memory. Faces and expressions are told apart by comparing photos as
 * 32x32 grey pixels (mean absolute difference) with the samples that data collection uploaded.
 *
 * Run: java stubs/server/recognitionapi/RecognitionServer.java PORT GROUP_ID...
 */
package recognitionapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class RecognitionServer {
    /** Photos whose grey levels spread less than this (standard deviation) hold no face. */
    static final double BLANK_SPREAD = 8;
    /** A photo is recognised as the nearest sample only when it is at most this far from it. */
    static final double MATCH_DISTANCE = 40;

    private final Map<String, Map<String, List<Sample>>> groups = new ConcurrentHashMap<>();
    private final HttpServer server;

    static class Sample {
        final String label;
        final double[] grey;

        Sample(String label, double[] grey) {
            this.label = label;
            this.grey = grey;
        }
    }

    public RecognitionServer(int port, String... groupIds) throws IOException {
        for (String id : groupIds) {
            groups.put(id.toLowerCase().replace(" ", ""), new HashMap<String, List<Sample>>());
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String[] ids = new String[args.length - 1];
        System.arraycopy(args, 1, ids, 0, ids.length);
        new RecognitionServer(Integer.parseInt(args[0]), ids);
        System.out.println("Recognition API stand-in on http://localhost:" + args[0] + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body;
        try {
            String api = path.length > 1 ? path[1] : "";
            Map<String, List<Sample>> group = path.length > 2 ? groups.get(path[2]) : null;
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (api.equals("port")) {
                body = group != null ? "Success" : "Invalid group";
            } else if (group == null) {
                body = json("Invalid group", null);
            } else if (api.equals("datacollection")) {
                body = collect(group, form);
            } else if (api.equals("face") || api.equals("expression")) {
                body = recognise(group.get(api), form.get("hashkey"));
            } else if (api.equals("similarface")) {
                body = similarity(form.get("hashkey_1"), form.get("hashkey_2"));
            } else {
                body = json("Unknown API " + api, null);
            }
        } catch (Exception e) {
            body = json("Bad request: " + e.getMessage(), null);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String collect(Map<String, List<Sample>> group, Map<String, String> form) throws IOException {
        double[] grey = grey(form.get("hashkey"));
        if (isBlank(grey)) {
            return json(null, "No Face Found");
        }
        String label = form.get("label");
        List<Sample> samples;
        int count = 0;
        synchronized (group) {
            samples = group.computeIfAbsent(form.get("type"), k -> new ArrayList<Sample>());
        }
        synchronized (samples) {
            samples.add(new Sample(label, grey));
            for (Sample sample : samples) {
                count += sample.label.equals(label) ? 1 : 0;
            }
        }
        return json(null, "Saved " + label + ": " + count + (count == 1 ? " sample" : " samples"));
    }

    private String recognise(List<Sample> samples, String hashkey) throws IOException {
        if (samples == null || samples.isEmpty()) {
            return json("Please upload files", null);
        }
        double[] grey = grey(hashkey);
        if (isBlank(grey)) {
            return json(null, "No Face Found");
        }
        Sample nearest = null;
        double best = Double.MAX_VALUE;
        synchronized (samples) {
            for (Sample sample : samples) {
                double d = distance(grey, sample.grey);
                if (d < best) {
                    best = d;
                    nearest = sample;
                }
            }
        }
        return json(null, best <= MATCH_DISTANCE ? nearest.label : "No Match");
    }

    private String similarity(String first, String second) throws IOException {
        double[] a = grey(first), b = grey(second);
        if (isBlank(a) || isBlank(b)) {
            return json(null, "No Face Found");
        }
        return "{\"error\": null, \"output\": " + (1 - distance(a, b) / 255) + "}";
    }

    /** Decodes a Base64 photo and shrinks it to 32x32 grey levels. */
    static double[] grey(String base64) throws IOException {
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        if (photo == null) {
            throw new IOException("not an image");
        }
        BufferedImage small = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(photo, 0, 0, 32, 32, null);
        g.dispose();
        double[] grey = new double[32 * 32];
        small.getRaster().getPixels(0, 0, 32, 32, grey);
        return grey;
    }

    static boolean isBlank(double[] grey) {
        double mean = 0, variance = 0;
        for (double v : grey) {
            mean += v / grey.length;
        }
        for (double v : grey) {
            variance += (v - mean) * (v - mean) / grey.length;
        }
        return Math.sqrt(variance) < BLANK_SPREAD;
    }

    static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String json(String error, String output) {
        return "{\"error\": " + quote(error) + ", \"output\": " + quote(output) + "}";
    }

    static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

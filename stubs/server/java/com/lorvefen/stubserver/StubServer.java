/*
 * Stand-in for the app's servers (hot update, file transfers, widget info, magic eraser inpainting),
 * which can't be reached here: one small HTTP server on 127.0.0.1 over a root folder.
 *
 *   GET  /<any path>                    the file <root>/<path> (the query is ignored; ?rate=<bytes per
 *                                       second> sends it slowly), 404 when missing. The hot update reads
 *                                       /updates/UploadConfigData.json.data and /updates/<file>.data,
 *                                       which hold the plain config JSON and the plain file bytes.
 *   GET  /widget/info?widgetId=<id>     <root>/widget/info_<id>.json, else <root>/widget/info.json:
 *                                       {"type":..,"path":..,"videoid":..,"icon":"<image URL or path>"}
 *   POST /upload                        multipart: "file" is stored as <root>/<path>/<name>, name being
 *                                       the sent file name when keepname is "1", else a new one; answers
 *                                       {"code":0,"msg":"success","data":{"path","name","size","md5"}}
 *   POST /api/magiceraser/inpaint       multipart image_file + mask_file (PNG): answers the image as PNG
 *                                       with every masked pixel (opaque and bright in the mask) filled
 *                                       from its unmasked neighbours, ring by ring inwards.
 *
 * Run: java -cp <classes> com.lorvefen.stubserver.StubServer <root> [port]
 * Tests: int port = StubServer.start(0, root); ... StubServer.stop();
 */
package com.lorvefen.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    private static HttpServer server;
    private static volatile File root;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 1 ? Integer.parseInt(args[1]) : 8765, new File(args[0]));
        System.out.println("StubServer on http://127.0.0.1:" + port + " serving " + root);
    }

    /**
     * Serves root on 127.0.0.1:port (0 picks a free port) and returns the port. When the server is
     * already running and port is 0 or its own port, only the root changes.
     */
    public static synchronized int start(int port, File rootDir) throws IOException {
        root = rootDir.getCanonicalFile();
        if (server != null) {
            if (port == 0 || port == server.getAddress().getPort()) {
                return server.getAddress().getPort();
            }
            stop();
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", StubServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                Map<String, Part> form = parseMultipart(ex);
                if (path.endsWith("/upload")) {
                    upload(ex, form);
                } else if (path.endsWith("/api/magiceraser/inpaint")) {
                    inpaint(ex, form);
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), 0);
                }
            } else if (path.equals("/widget/info")) {
                File f = inRoot("widget/info_" + query.get("widgetId") + ".json");
                sendFile(ex, f != null && f.isFile() ? f : inRoot("widget/info.json"), 0);
            } else {
                String rate = query.get("rate");
                sendFile(ex, inRoot(path), rate == null ? 0 : Long.parseLong(rate));
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), 0);
        } finally {
            ex.close();
        }
    }

    // The file named by a relative path, or null when the path leaves the root.
    private static File inRoot(String rel) throws IOException {
        File f = new File(root, rel).getCanonicalFile();
        return f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
    }

    private static void sendFile(HttpExchange ex, File f, long rate) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), 0);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        if (type == null) {
            type = f.getName().endsWith(".json") ? "application/json" : "application/octet-stream";
        }
        send(ex, 200, type, Files.readAllBytes(f.toPath()), rate);
    }

    // rate > 0 sends the body in 4 KB pieces at about that many bytes per second.
    private static void send(HttpExchange ex, int code, String type, byte[] body, long rate) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < body.length; i += 4096) {
                int n = Math.min(4096, body.length - i);
                out.write(body, i, n);
                if (rate > 0) {
                    out.flush();
                    try {
                        Thread.sleep(n * 1000L / rate);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private static void upload(HttpExchange ex, Map<String, Part> form) throws Exception {
        Part file = form.get("file");
        String dir = form.containsKey("path") ? form.get("path").text() : "";
        File folder = dir.isEmpty() ? root : inRoot(dir);
        if (file == null || folder == null) {
            send(ex, 400, "application/json",
                    "{\"code\":1,\"msg\":\"bad request\"}".getBytes(StandardCharsets.UTF_8), 0);
            return;
        }
        boolean keep = form.containsKey("keepname") && "1".equals(form.get("keepname").text());
        String sent = file.filename == null ? "file" : new File(file.filename).getName();
        String name = keep ? sent : System.currentTimeMillis() + "_" + (int) (Math.random() * 100000)
                + (sent.contains(".") ? sent.substring(sent.lastIndexOf('.')) : "");
        folder.mkdirs();
        File out = new File(folder, name);
        try (FileOutputStream os = new FileOutputStream(out)) {
            os.write(file.data);
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(file.data)) {
            md5.append(String.format("%02x", b));
        }
        String rel = root.toPath().relativize(out.toPath()).toString().replace(File.separatorChar, '/');
        String json = "{\"code\":0,\"msg\":\"success\",\"data\":{\"path\":\"" + escape(rel) + "\",\"name\":\""
                + escape(name) + "\",\"size\":" + file.data.length + ",\"md5\":\"" + md5 + "\"}}";
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8), 0);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void inpaint(HttpExchange ex, Map<String, Part> form) throws IOException {
        Part imagePart = form.get("image_file");
        Part maskPart = form.get("mask_file");
        BufferedImage src = imagePart == null ? null : ImageIO.read(new ByteArrayInputStream(imagePart.data));
        BufferedImage mask = maskPart == null ? null : ImageIO.read(new ByteArrayInputStream(maskPart.data));
        if (src == null || mask == null) {
            send(ex, 400, "text/plain", "image_file and mask_file must be images".getBytes(StandardCharsets.UTF_8), 0);
            return;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = src.getRGB(0, 0, w, h, null, 0, w);
        boolean[] hole = new boolean[w * h];
        List<Integer> holes = new ArrayList<Integer>();
        for (int i = 0; i < px.length; i++) {
            // The mask is scaled to the image; a pixel is masked when opaque and bright.
            int m = mask.getRGB((i % w) * mask.getWidth() / w, (i / w) * mask.getHeight() / h);
            int bright = Math.max((m >> 16) & 0xff, Math.max((m >> 8) & 0xff, m & 0xff));
            if ((m >>> 24) >= 128 && bright >= 128) {
                hole[i] = true;
                holes.add(i);
            }
        }
        // Each pass fills the masked pixels touching known ones with the mean of those neighbours,
        // until none is left or none touches a known pixel (the whole image masked).
        while (!holes.isEmpty()) {
            List<Integer> left = new ArrayList<Integer>();
            Map<Integer, Integer> filled = new HashMap<Integer, Integer>();
            for (int i : holes) {
                int x = i % w;
                int y = i / w;
                int n = 0;
                int[] sum = new int[4];
                for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
                        if (!hole[ny * w + nx]) {
                            for (int k = 0; k < 4; k++) {
                                sum[k] += (px[ny * w + nx] >>> (k * 8)) & 0xff;
                            }
                            n++;
                        }
                    }
                }
                if (n == 0) {
                    left.add(i);
                    continue;
                }
                int c = 0;
                for (int k = 0; k < 4; k++) {
                    c |= (sum[k] / n) << (k * 8);
                }
                filled.put(i, c);
            }
            if (filled.isEmpty()) {
                break;
            }
            for (Map.Entry<Integer, Integer> e : filled.entrySet()) {
                px[e.getKey()] = e.getValue();
                hole[e.getKey()] = false;
            }
            holes = left;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        send(ex, 200, "image/png", png.toByteArray(), 0);
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    static class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    // multipart/form-data: parts split on "--boundary", headers end at a blank line.
    private static Map<String, Part> parseMultipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new HashMap<String, Part>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String b = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = readAll(ex.getRequestBody());
        byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary
            int end = indexOf(body, ("\r\n--" + b).getBytes(StandardCharsets.ISO_8859_1), start);
            if (end < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                String name = attr(head, "name");
                if (name != null) {
                    Part p = new Part();
                    p.filename = attr(head, "filename");
                    p.data = Arrays.copyOfRange(body, headEnd + 4, end);
                    parts.put(name, p);
                }
            }
            pos = end + 2;
        }
        return parts;
    }

    private static String attr(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String item : line.split(";")) {
                item = item.trim();
                if (item.startsWith(key + "=")) {
                    return item.substring(key.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

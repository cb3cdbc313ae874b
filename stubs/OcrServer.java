/**
 * Stand-in for the OCR service that the project posts to. Run it with
 * `java stubs/OcrServer.java PORT`; it listens on 127.0.0.1 only.
 * It takes the form field "data" (the image in base64), has Debian's Tesseract read the image
 * and answers one JSON object per text line, top to bottom: {"cx":..,"cy":..,"text":".."},
 * where cx and cy are the centre of the line's box and text is its words joined without spaces.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class OcrServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            int status = 200;
            try {
                answer = read(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                answer = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("OCR stand-in listening on 127.0.0.1:" + args[0]);
    }

    /** Reads the image in the form field "data" and answers its text lines as a JSON array. */
    static String read(String form) throws Exception {
        String data = null;
        for (String pair : form.split("&")) {
            if (pair.startsWith("data=")) {
                data = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        Path image = Files.createTempFile("ocr", ".img");
        try {
            Files.write(image, Base64.getMimeDecoder().decode(data));
            Process tesseract = new ProcessBuilder("tesseract", image.toString(), "stdout", "-l", "chi_sim", "--psm", "6", "tsv").start();
            String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String errors = new String(tesseract.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IllegalStateException("tesseract failed: " + errors);
            }
            return lines(tsv);
        } finally {
            Files.delete(image);
        }
    }

    /** Joins Tesseract's words (level 5 rows of its TSV) into lines, with each line's box centre. */
    static String lines(String tsv) {
        Map<String, int[]> boxes = new LinkedHashMap<>();
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty()) {
                continue;
            }
            String line = c[2] + "." + c[3] + "." + c[4];
            int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
            int right = left + Integer.parseInt(c[8]), bottom = top + Integer.parseInt(c[9]);
            int[] box = boxes.get(line);
            if (box == null) {
                boxes.put(line, new int[]{left, top, right, bottom});
                texts.put(line, new StringBuilder());
            } else {
                box[0] = Math.min(box[0], left);
                box[1] = Math.min(box[1], top);
                box[2] = Math.max(box[2], right);
                box[3] = Math.max(box[3], bottom);
            }
            texts.get(line).append(c[11].trim());
        }
        StringBuilder json = new StringBuilder("[");
        for (String line : boxes.keySet()) {
            int[] box = boxes.get(line);
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"cx\":").append((box[0] + box[2]) / 2.0f)
                    .append(",\"cy\":").append((box[1] + box[3]) / 2.0f)
                    .append(",\"text\":\"").append(texts.get(line).toString().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        return json.append(']').toString();
    }
}

/*
 * Tests OcrTask.run end to end against the OCR stub, which runs as a separate Java process shared
 * by all tests and is destroyed after them. Most tests draw card or licence images with text rows
 * at fixed heights, run them through OcrTask.run, and compare the returned map. They also check
 * three other behaviours: temporary files under the given prefix are gone afterwards, an unknown
 * or null type yields an empty map, and a missing image yields null. A last test checks that the
 * command-line entry point prints the map.
 */
package client;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs each job through OcrTask.run against the OCR stand-in (stubs/OcrServer.java), on images
 * drawn with the text rows at the heights the code reads them from.
 */
class OcrTaskTest {

    static Process server;

    @TempDir
    static File dir;

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and closing the socket releases that
        // port so the stub can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Launches the stub source file directly with the running JDK's java launcher, and
        // inheritIO sends its output to the test log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OcrServer.java", String.valueOf(port)).inheritIO().start();
        System.setProperty("ocr.url", "http://127.0.0.1:" + port + "/ocr");
        // Polls until the stub accepts a connection, 100 ms apart, and rethrows the last connect
        // failure after about 300 tries, roughly 30 seconds.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (tries > 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /** Draws a white image with each text row centred at the height given before it. */
    static String draw(String name, int width, int height, int size, Object... rows) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font("WenQuanYi Zen Hei", Font.PLAIN, size));
        // Rows alternate a height and a text. The baseline is height plus 3/8 of the font size, so
        // the glyphs centre near that height, for example baseline 69 for height 60 at size 24.
        for (int i = 0; i < rows.length; i += 2) {
            graphics.drawString((String) rows[i + 1], size, (Integer) rows[i] + size * 3 / 8);
        }
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    @Test
    void front() throws Exception {
        String image = draw("front.png", 640, 404, 24, 60, "姓名张三", 170, "性别男民族汉", 212, "出生1990年1月2日",
                265, "住址北京市海淀区", 305, "中关村大街1号", 360, "公民身份号码110101199001020011");
        Map expected = new HashMap();
        expected.put("name", "张三");
        expected.put("sex", "男");
        expected.put("nation", "汉");
        expected.put("birthday", "1990-1-2");
        expected.put("address", "北京市海淀区中关村大街1号");
        expected.put("idCode", "110101199001020011");
        // The third argument is a path prefix; here it puts any working file directly in the temp
        // folder.
        assertEquals(expected, OcrTask.run("front", image, dir + "/"));
        // A last line with the number alone, on an image that is scaled first
        image = draw("front-number-only.png", 1280, 808, 56, 120, "姓名张三", 340, "性别男民族汉", 424, "出生1990年1月2日",
                530, "住址北京市海淀区", 610, "中关村大街1号", 720, "110101199001020011");
        assertEquals(expected, OcrTask.run("front", image, dir + "/scaled-"));
        // No file with the scaled- prefix may remain, so the working copy made from the larger
        // image must have been deleted.
        assertEquals(0, dir.listFiles((folder, name) -> name.startsWith("scaled-")).length);
    }

    @Test
    void backTallerThan760IsScaledAndItsTempFileDeleted() throws Exception {
        String image = draw("back.png", 1280, 808, 48, 120, "中华人民共和国", 240, "居民身份证", 560, "签发机关北京市公安局",
                700, "有效期限2010.01.01-2030.01.01");
        Map expected = new HashMap();
        expected.put("org", "北京市公安局");
        expected.put("limitStart", "2010.01.01");
        expected.put("limitEnd", "2030.01.01");
        assertEquals(expected, OcrTask.run("back", image, dir + "/scaled-"));
        assertEquals(0, dir.listFiles((folder, name) -> name.startsWith("scaled-")).length);
    }

    @Test
    void businessLicense() throws Exception {
        String image = draw("licence.png", 1900, 2700, 52, 280, "统一社会信用代码911101080000000001", 560, "名称北京某某科技有限公司",
                840, "类型有限责任公司", 1120, "住所北京市海淀区中关村大街1号", 1400, "法定代表人张三", 1680, "注册资本100万元",
                1960, "成立日期2020年01月01日", 2240, "营业期限2020年01月01日至长期");
        Map expected = new HashMap();
        expected.put("id", "911101080000000001");
        expected.put("name", "北京某某科技有限公司");
        expected.put("type", "有限责任公司");
        expected.put("address", "北京市海淀区中关村大街1号");
        expected.put("legalRepresentative", "张三");
        expected.put("registeredCapital", "100万元");
        expected.put("establishDate", "2020年01月01日");
        expected.put("limitDate", "2020年01月01日至长期");
        assertEquals(expected, OcrTask.run("businessLicense", image, dir + "/scaled-"));
        assertEquals(0, dir.listFiles((folder, name) -> name.startsWith("scaled-")).length);
    }

    @Test
    void unknownOrNullTypeGivesEmptyMap() throws Exception {
        // "Front" does not match "front", and that yields an empty map rather than null even
        // though the image does not exist.
        assertEquals(new HashMap(), OcrTask.run("Front", "missing.png", dir + "/"));
        assertEquals(new HashMap(), OcrTask.run(null, "missing.png", dir + "/"));
    }

    @Test
    void failureGivesNull() throws Exception {
        // A known type with an unreadable image yields null instead of a map.
        assertNull(OcrTask.run("front", new File(dir, "missing.png").getPath(), dir + "/"));
    }

    @Test
    void commandLinePrintsTheMap() throws Exception {
        String image = draw("small-back.png", 640, 404, 24, 60, "居民身份证", 280, "签发机关北京市公安局", 350, "有效期限2010.01.01-长期");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured as UTF-8 so the Chinese text compares correctly, and it is
        // restored in finally so later tests print normally.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            test.Test.main(new String[]{"back", image, dir + "/"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.startsWith("{"), text);
        // The printed map uses key=value entries, followed by a timing label.
        assertTrue(text.contains("org=北京市公安局") && text.contains("limitStart=2010.01.01") && text.contains("耗时："), text);
    }
}

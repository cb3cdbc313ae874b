/*
 * Runs an OCR task of the given kind through TaskType.ocrTask, taking the service address from the
 * "ocr.url" system property or a built-in default.
 */
package client;

import core.TaskType;

import java.util.Map;

public class OcrTask {

    /**
     * @param type：   ENUM:"front,back,businessLicense"；
     * @param tempUrl：用于存放临时文件目录
     */
    public static Map run(String type, String image, String tempUrl) throws Exception {
        Map map = null;
        // Any exception is printed and swallowed here, so callers get null rather than an
        // exception.
        try {
            map = TaskType.ocrTask(type, System.getProperty("ocr.url", "http://203.0.113.10:8080/ocr"), image, tempUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}

/*
 * Command-line driver that runs one OCR task, then prints the result map and the elapsed
 * milliseconds.
 */
package test;

import core.TaskType;

import java.util.Map;

public class Test {
    public static void main(String[] args) throws Exception {
        long start = System.currentTimeMillis();
        // The arguments are positional: type, image path, output directory. Any that are missing
        // fall back to defaults.
        String imgUrl = args.length > 1 ? args[1] : "D:\\Temp\\Dataset\\BusinessLicense\\1.jpg";
        Map map = TaskType.ocrTask(args.length > 0 ? args[0] : "front", System.getProperty("ocr.url", "http://203.0.113.10:8080/ocr"), imgUrl, args.length > 2 ? args[2] : "D:\\Temp\\Dataset\\Output");
        System.out.println(map);
        // The time covers the whole OCR call, including the network request.
        System.out.println("耗时："+(System.currentTimeMillis()-start)+"毫秒");
    }
}

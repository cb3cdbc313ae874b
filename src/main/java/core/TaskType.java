/*
 * Routes an OCR request by its type string to one of three recognizers, the back or front of an ID
 * card or a business license, passing each the same image, post URL and temp directory.
 */
package core;

import business.businesslicense.BusinessLicense;
import business.idcard.Back;
import business.idcard.Front;

import java.util.HashMap;
import java.util.Map;

/**
 * 统一调用任务
 */
public class TaskType {

    public static Map ocrTask(String type, String postUrl, String imgUrl, String tempUrl) throws Exception {
        // An unknown or null type matches no branch, so the caller gets this empty map rather than
        // null.
        Map resultMap = new HashMap();
        // Putting the literal first keeps a null type from throwing.
        if ("back".equals(type)) {
            resultMap = Back.ocrCardBack(imgUrl, postUrl, tempUrl);
        } else if ("front".equals(type)) {
            resultMap = Front.ocrCardFront(imgUrl, postUrl, tempUrl);
        } else if ("businessLicense".equals(type)) {
            resultMap = BusinessLicense.ocrBusinessLicense(imgUrl, postUrl, tempUrl);
        }
        return resultMap;
    }
}

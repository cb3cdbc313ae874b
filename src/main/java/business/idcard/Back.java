/*
 * Reads the back of an identity card, shrinks it to 640 by 404 when it is taller than 760 pixels,
 * and posts it Base64-encoded to an OCR service. Boxes are classified by vertical position, with
 * each box's cy divided by the cy of the last box. The last box is taken as the validity period,
 * and a box in the lower half above it as the issuing authority. Returns the authority and the
 * start and end of the validity period.
 */
package business.idcard;

import cn.hutool.core.codec.Base64;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * @description  身份证反面识别
 */
public class Back {

    /**
     * 身份证反面识别
     * @param imgUrl 本地(服务器)图片路径
     * @param postUrl ocr接口地址
     * @param tempUrl 临时文件存放路径
     */
    public static Map ocrCardBack(String imgUrl,String postUrl,String tempUrl) throws Exception {
        String tempUUID = UUID.randomUUID().toString();
        tempUrl=tempUrl+tempUUID+".jpg";
        String url = null;
        //宽高缩放比例
        double wr = 0.0;
        double hr = 0.0;//可以考虑用OpenCv进行图像的预处理
        File srcFile = new File(imgUrl);
        File destFile = new File(tempUrl);
        BufferedImage bufferedImage = ImageIO.read(srcFile);
        // Example: a 1280 by 808 image exceeds 760 in height, giving wr = 0.5 and hr = 0.5 and a
        // 640 by 404 temp file.
        if(bufferedImage.getHeight() > 760) {
            //进行图像压缩
            //用BI读取到内存中，执行完缩放后写入到临时文件tempUrl，
            // 再通过tempUrl读取
            Image Itemp = bufferedImage.getScaledInstance(640, 404, bufferedImage.SCALE_SMOOTH);
            wr =640.0/ bufferedImage.getWidth();
            hr= 404.0/ bufferedImage.getHeight();
            AffineTransformOp ato = new AffineTransformOp(AffineTransform.getScaleInstance(wr, hr), null);
            Itemp = ato.filter(bufferedImage, null);
            // JPEG has no alpha, so the scaled image is drawn onto white first.
            BufferedImage rgb = new BufferedImage(Itemp.getWidth(null), Itemp.getHeight(null), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(Itemp, 0, 0, Color.WHITE, null);
            ImageIO.write(rgb, "jpg", destFile);
            url=tempUrl;
        }else{
            url=imgUrl;
        }
        //将图片转换为base64编码
        String str = Base64.encode(new File(url));
        destFile.delete();//删除临时文件
        Map<String,Object> map = new HashMap<>();
        map.put("data",str);
        //使用HttpUtil(hutool)，传入请求的地址，构造的数据 返回result
        String result = HttpUtil.post(postUrl, map);
        //利用JSONUtil将result转化为JSONArray  [{"cx":249.41445,"cy":64.238174,"keyword":false,"probability":0.84653825,"text":"..."}]
        JSONArray array = JSONUtil.parseArray(result);
        //获取数组的长度，有效期限一般在最后一个box区域
        int length = array.size();
        String org=null;String limitAll=null;String limitStart=null;String limitEnd=null;
        //获取数组的最后一个元素
        JSONObject tempObject = (JSONObject) array.get(length - 1);
        //通过循环遍历OCR数据结果，cy的坐标除以max获得比例
        float max = Float.parseFloat(tempObject.get("cy").toString());
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = (JSONObject) array.get(i);
            float point = Float.parseFloat(jsonObject.get("cy").toString());
            float percent = point / max;
            // Example: with a last cy of 300, a box at cy 200 gives 0.67 and becomes org, and
            // later such boxes overwrite it. A box at cy 300 gives exactly 1.0. Boxes with a ratio
            // of 0.5 or less are ignored.
            if (percent>0.5&&percent<1.0f) {
                org = jsonObject.get("text").toString();
            } else if (percent == 1.0f) {
                limitAll = jsonObject.get("text").toString();
            }
        }
        // Both an org box and a period box must have been found, and four characters are cut from
        // each for the labels 签发机关 and 有效期限.
        org=org.substring(4);
        limitAll= limitAll.substring(4);
        // Example: 2016.01.01-2026.01.01 splits into a start of 2016.01.01 and an end of
        // 2026.01.01. Text without a dash has no index 1 and throws.
        limitStart=limitAll.split("-")[0];//按照分隔符取字符，取子串的数组下标，0表示截取第1个字符串
        limitEnd=limitAll.split("-")[1];//按照分隔符取字符，取子串的数组下标，1表示截取第2个字符串
        //将返回的信息存放在Map中
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("org", org);//签发机关
        resultMap.put("limitStart", limitStart);//有效限期起始日期
        resultMap.put("limitEnd", limitEnd);//有效限期结束日期

        return resultMap;
    }
}

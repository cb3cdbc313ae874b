/*
 * Reads the front of an identity card, shrinks it to 640 by 404 when it is taller than 760 pixels,
 * and posts it Base64-encoded to an OCR service. Each returned box is placed by the ratio of its
 * cy to the cy of the last box. From top to bottom, the bands give name, sex and ethnicity, birth
 * date, address lines, and the ID number in the last box. Label characters are then stripped from
 * each field, the birth date is put into dashed form, and six fields are returned in a map.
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
 * @description  身份证正面识别
 */
public class Front {

    /**
     * 身份证正面识别
     * @param imgUrl 本地(服务器)图片路径
     * @param postUrl ocr接口地址
     * @param tempUrl 临时文件存放路径
     */
    public static Map ocrCardFront(String imgUrl,String postUrl,String tempUrl) throws Exception {
        String tempUUID = UUID.randomUUID().toString();
        tempUrl=tempUrl+tempUUID+".jpg";
        String url = null;
        //宽高缩放比例
        double wr = 0.0;
        double hr = 0.0;//可以考虑用OpenCv进行图像的预处理
        File srcFile = new File(imgUrl);
        File destFile = new File(tempUrl);
        BufferedImage bufferedImage = ImageIO.read(srcFile);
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
        //获取数组的长度，身份证号码一般在最后一个box区域
        int length = array.size();
        // tempAddress collects every box in the address band in array order, since an address can
        // span several OCR lines.
        String name=null;String sexandnation=null;String sex=null;String nation=null;String birthday=null;StringBuffer tempAddress=new StringBuffer();String idCode=null;
        // With fewer than four boxes nothing is classified, and the label stripping below then
        // meets null fields and throws.
        if(length>=4) {
            //获取数组的最后一个元素
            JSONObject tempObject = (JSONObject) array.get(length - 1);
            //通过循环遍历OCR数据结果，cy的坐标除以max获得比例
            float max = Float.parseFloat(tempObject.get("cy").toString());
            float percent;
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = (JSONObject) array.get(i);
                float point = Float.parseFloat(jsonObject.get("cy").toString());
                percent = point / max;
                // Example: with a last cy of 400, cy 120 gives 0.3 (name), 190 gives 0.475 (sex
                // and ethnicity), 240 gives 0.6 (birth date), 300 gives 0.75 (address) and 400
                // gives 1.0 (ID). Ratios in (0.52, 0.54] match no band and are dropped.
                if (percent < 0.43) {
                    name = jsonObject.get("text").toString();
                } else if (percent >=0.43 && percent <= 0.52) {
                    sexandnation = jsonObject.get("text").toString();
                    // In 性别男民族汉 the sex is the character at index 2. When that character is
                    // neither 男 nor 女, the whole text is searched for 男, and anything else counts
                    // as 女.
                    sex = sexandnation.substring(2, 3);
                    if (!sex.equals("男") && !sex.equals("女")) {
                        int index = sexandnation.indexOf("男");
                        if (index == -1) {
                            sex = "女";
                        } else {
                            sex = "男";
                        }
                    }
                    // Example: 性别男民族汉 yields 汉, the text after 民族. With only 民 read, 民 and the
                    // character after it are skipped. With only 族 read, the rest after 族 is kept.
                    if (sexandnation.contains("民族")) {
                        nation = sexandnation.substring(sexandnation.indexOf("民族") + 2);
                    } else if (sexandnation.contains("民")&&!sexandnation.contains("族")) {
                        nation = sexandnation.substring(sexandnation.indexOf("民") + 2);
                    } else if (sexandnation.contains("族")&&!sexandnation.contains("民")) {
                        nation = sexandnation.substring(sexandnation.indexOf("族") + 1);
                    } else {
                        nation = sexandnation.substring(6);
                    }
                }
                else if (percent > 0.54&&percent <= 0.64 ) {
                    birthday = jsonObject.get("text").toString();
                }
                else if (percent > 0.64&&percent < 1.0f ) {
                    tempAddress.append(jsonObject.get("text").toString());
                }
                else if (percent == 1.0f) {
                    idCode = jsonObject.get("text").toString();
                }
            }
        }
        // Example: 姓名张三 becomes 张三. With only 姓 read, two characters are dropped, and with only 名
        // read, the text after it is kept. Text with neither is left as it is.
        if(name.contains("姓名")){
            name = name.substring(name.indexOf("姓名")+2);
        }else if(name.contains("姓")&&!name.contains("名")){
            name = name.substring(2);
        }else if(name.contains("名")&&!name.contains("姓")){
            name = name.substring(name.indexOf("名")+1);
        }
        if(birthday.contains("出生")){
            birthday = birthday.substring(birthday.indexOf("出生")+2);
        }else if(birthday.contains("出")&&!birthday.contains("生")){
            birthday = birthday.substring(2);
        }else if(birthday.contains("生")&&!birthday.contains("出")){
            birthday = birthday.substring(birthday.indexOf("生")+1);
        }
        // Example: 出生1990年1月2日 becomes 1990年1月2日, then 1990-1-2日, and cutting at 日 gives 1990-1-2.
        birthday=birthday.replace("年","-").replace("月","-");
        if(birthday.contains("日")){
            birthday=birthday.substring(0,birthday.indexOf("日"));
        }
        String address=tempAddress.toString();
        // The address lines are joined first, so only one 住址 label at the front is expected. The
        // final branch drops two characters when the text holds neither 住 nor 址, or holds both but
        // not side by side.
        if(address.contains("住址")){
            address = address.substring(address.indexOf("住址")+2);
        }else if(address.contains("住")&&!address.contains("址")){
            address = address.substring(2);
        }else if(address.contains("址")&&!address.contains("住")){
            address = address.substring(address.indexOf("址")+1);
        }else{
            address = address.substring(2);
        }
        // The ID is the 18 characters after the six-character label, characters 6 to 23 when the
        // label is not read intact, or the last 18 of shorter text such as the number alone.
        // Text shorter than 18 throws.
        if(idCode.contains("公民身份号码")){
            idCode = idCode.substring(idCode.indexOf("公民身份号码")+6,idCode.indexOf("公民身份号码")+6+18);
        }else if(idCode.length()<24){
            idCode = idCode.substring(idCode.length()-18);
        }else{
            idCode = idCode.substring(6,24);
        }

        //将返回的信息存放在Map中
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("name", name);//姓名
        resultMap.put("sex", sex);//性别
        resultMap.put("nation", nation);//民族
        resultMap.put("birthday", birthday);//出生日期
        resultMap.put("address", address);//住址
        resultMap.put("idCode", idCode);//公民身份号码
        return resultMap;
    }
}

/*
 * Reads a business-licence image from disk, shrinks it to 1913 by 2625 pixels when it is taller
 * than 2625, and posts it Base64-encoded as the form field data to an OCR service. The service's
 * JSON array of text boxes is then matched box by box against label words for the licence fields,
 * and the text after each label becomes that field's value. The returned map always holds eight
 * keys, and any field no box matched stays null.
 */
package business.businesslicense;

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
 * @description  营业执照识别
 */
public class BusinessLicense {

    /**
     * 读取营业执照
     * @param imgUrl 本地(服务器)图片路径
     * @param postUrl ocr接口地址
     * @param tempUrl 临时文件存放路径
     */
    public static Map ocrBusinessLicense(String imgUrl,String postUrl,String tempUrl) throws Exception {
        String tempUUID = UUID.randomUUID().toString();
        // The UUID name gives each call its own temp file. tempUrl is joined by plain
        // concatenation, so a directory path needs its trailing separator.
        tempUrl=tempUrl+tempUUID+".jpg";
        String url = null;
        //宽高缩放比例
        double wr = 0.0;
        double hr = 0.0;//可以考虑用OpenCv进行图像的预处理
        File srcFile = new File(imgUrl);
        File destFile = new File(tempUrl);
        BufferedImage bufferedImage = ImageIO.read(srcFile);
        if(bufferedImage.getHeight() > 2625) {
            //进行图像压缩
            //用BI读取到内存中，执行完缩放后写入到临时文件tempUrl，
            // 再通过tempUrl读取
            Image Itemp = bufferedImage.getScaledInstance(1913, 2625, bufferedImage.SCALE_SMOOTH);
            // Images at most 2625 tall are sent unchanged. Taller ones are scaled to exactly 1913
            // by 2625 whatever their proportions. Example: 3000 by 4000 gives wr ≈ 0.638 and hr =
            // 0.65625.
            wr =1913.0/ bufferedImage.getWidth();
            hr= 2625.0/ bufferedImage.getHeight();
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
        // Deletion comes after encoding because the Base64 string already holds the bytes. When no
        // scaling happened, the temp file was never written and delete just returns false.
        destFile.delete();//删除临时文件
        Map<String,Object> map = new HashMap<>();
        map.put("data",str);
        //使用HttpUtil(hutool)，传入请求的地址，构造的数据 返回result
        String result = HttpUtil.post(postUrl, map);
        //利用JSONUtil将result转化为JSONArray  [{"cx":249.41445,"cy":64.238174,"keyword":false,"probability":0.84653825,"text":"..."}]
        JSONArray array = JSONUtil.parseArray(result);
        //获取数组的长度
        int length = array.size();
        // Every field starts null and keeps the value of the last box that matched its branch, so
        // a later box overwrites an earlier one.
        String id=null;String name=null;String type=null;String address=null;String legalRepresentative=null;
        String registeredCapital=null;String establishDate=null;String limitDate=null;
        //通过循环遍历OCR数据结果，按文字特征匹配各字段
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = (JSONObject) array.get(i);
            String labelText = jsonObject.get("text").toString();
            // The branches are tried in order and each box fills at most one field, so order
            // settles conflicts. The broad address test, any text with 所, comes after name and
            // type, and a date reaches the validity-period branch only when no earlier test
            // matched. Each length test keeps the fixed-width prefix taken below in bounds.
            if (labelText.length()>10 && (labelText.substring(0,8).contains("统一社会信用代码")||labelText.contains("统一社会")||labelText.contains("注册号")||(labelText.contains("统一")&&labelText.contains("代码")))) {
                if (labelText.substring(0,2).contains("码")){
                    id = labelText.substring(labelText.indexOf("码")+1);
                } else if(labelText.substring(0,3).contains("注册号")){
                    id = labelText.substring(labelText.indexOf("号")+1);
                } else {
                    // When neither 码 nor 注册号 sits at the start, the first eight characters are
                    // dropped, which is the length of the full 统一社会信用代码 label.
                    id = labelText.substring(8);
                }
            }else if (labelText.length()>3 && (labelText.substring(0,2).contains("名称")||labelText.contains("称"))) {
                // Example: 名称北京某某有限公司 has 称 in its first two characters, so the name is 北京某某有限公司.
                // Otherwise two characters are dropped whatever they are.
                if(labelText.substring(0,2).contains("称")){
                    name = labelText.substring(labelText.indexOf("称")+1);
                }else {
                    name = labelText.substring(2);
                }
            }else if (labelText.length()>3 && (labelText.substring(0,2).contains("类型")||(labelText.contains("型")&&labelText.contains("公司")))) {
                if(labelText.substring(0,2).contains("型")){
                    type = labelText.substring(labelText.indexOf("型")+1);
                }else {
                    type = labelText.substring(2);
                }
            }else if (labelText.length()>3 && (labelText.substring(0,2).contains("住所")||(labelText.contains("所")))) {
                if(labelText.substring(0,2).contains("所")){
                    address = labelText.substring(labelText.indexOf("所")+1);
                }else {
                    address = labelText.substring(2);
                }
            }else if (labelText.length()>5 && (labelText.substring(0,5).contains("法定代表人")|| labelText.contains("法定")|| labelText.contains("代表人")||(labelText.contains("法定")&&labelText.contains("人")))) {
                // Example: 法定代表人张三 keeps the text after the first 人, giving 张三. Without 人 in the
                // first five characters, the five-character label width is cut instead.
                if(labelText.substring(0,5).contains("人")){
                    legalRepresentative = labelText.substring(labelText.indexOf("人")+1);
                }else {
                    legalRepresentative = labelText.substring(5);
                }
            }else if (labelText.length()>5 && (labelText.substring(0,5).contains("注册资本")|| labelText.contains("注册")||labelText.contains("资本")||(labelText.contains("注")&&labelText.contains("资本"))||(labelText.contains("册")&&labelText.contains("资本")))) {
                // Example: 注册资本100万元 has 本 within its first five characters and yields 100万元.
                if(labelText.substring(0,5).contains("本")){
                    registeredCapital = labelText.substring(labelText.indexOf("本")+1);
                }else {
                    registeredCapital = labelText.substring(5);
                }
            }else if (labelText.length()>5 && (labelText.substring(0,5).contains("成立日期")|| labelText.contains("成立")|| labelText.contains("日期")||(labelText.contains("年")&&labelText.contains("月")&&labelText.contains("日")&&(labelText.length()<17))||(labelText.contains("期")&&labelText.contains("成立"))||(labelText.contains("成")&&labelText.contains("期")))) {
                // Example: 成立日期2015年03月12日 yields 2015年03月12日 from the text after 期. A bare date
                // such as 2015年03月12日 is 11 characters and is kept whole, and any other length
                // loses a four-character label.
                if(labelText.substring(0,5).contains("期")){
                    establishDate = labelText.substring(labelText.indexOf("期")+1);
                }else {
                    if(labelText.length()!=11){
                        establishDate = labelText.substring(4);
                    }else if(labelText.length()==11){
                        establishDate = labelText;
                    }
                }
            }else if (labelText.length()>5 && (labelText.substring(0,5).contains("营业期限")|| labelText.contains("营业")||(labelText.contains("期限")||(labelText.contains("年")&&labelText.contains("月")&&labelText.contains("日")&&labelText.length()>=17)))) {
                // Example: 2015年03月12日至2035年03月11日 has no 限 in its first five characters and is
                // exactly 23 characters long, so it is kept whole. 营业期限长期 yields 长期, the text
                // after 限.
                if(labelText.substring(0,5).contains("限")){
                    limitDate = labelText.substring(labelText.indexOf("限")+1);
                }else {
                    if(labelText.length()!=23){
                        limitDate = labelText.substring(4);
                    }else if(labelText.length()==23){
                        limitDate = labelText;
                    }
                }
            }
        }
        //将返回的信息存放在Map中
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("id", id);//统一社会信用代码/注册号
        resultMap.put("name", name);//名称
        resultMap.put("type", type);//类型
        resultMap.put("address", address);//住所
        resultMap.put("legalRepresentative", legalRepresentative);//法定代表人
        resultMap.put("registeredCapital", registeredCapital);//注册资本
        resultMap.put("establishDate", establishDate);//成立日期
        resultMap.put("limitDate", limitDate);//营业期限
        return resultMap;
    }
}

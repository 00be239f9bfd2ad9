/*
 * Builds an XML file of charging points for one publish project. generateIapFile checks the
 * response, clears any earlier file at the target path and asks createDocument to build the DOM.
 * ManifestUtils.doc2XmlFile then writes that DOM to the path. Each product carries its fixed
 * attributes plus at most one fid attribute, chosen by the channel code of the publish entry.
 */
package com.drateno.build.builder.core;

import com.drateno.build.constants.YConstants;
import com.drateno.build.entry.Charging;
import com.drateno.build.entry.GameIapResponse;
import com.drateno.build.entry.PublishChannelEntry;
import com.drateno.build.utils.TextUtils;
import com.drateno.build.utils.YLog;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes src/main/assets/drateno_payinfo.xml for a publish project from the charging-point data.
 */
public class IapUtils {

    public static void generateIapFile(PublishChannelEntry entry, GameIapResponse iapResponse) {
        String publishAppDir = YConstants.getPublishGameApp(entry.getPublish_code());
        // A null response, a null list or an empty list only logs and returns, and any file left
        // from an earlier run stays in place.
        if (iapResponse == null || iapResponse.getData() == null || iapResponse.getData().size() == 0) {
            YLog.e("计费点数据为空，不需要创建计费点文件。");
            return;
        }

        // The value from getPublishGameApp must end with a separator, because "src" is appended to
        // it directly.
        String iapFilePath = publishAppDir + "src" + YConstants.sep + "main" + YConstants.sep + "assets" + YConstants.sep + "drateno_payinfo.xml";
        File iapFile = new File(iapFilePath);
        // A missing file first needs its assets directory created. An existing file is deleted so
        // that createNewFile starts from an empty file.
        if (!iapFile.exists()) {
            iapFile.getParentFile().mkdirs();
        } else {
            iapFile.delete();
        }

        // A failure is logged and thrown to the caller, so no channel is packed without its file.
        try {
            iapFile.createNewFile();
            Document document = createDocument(entry, iapResponse);
            ManifestUtils.doc2XmlFile(document, iapFilePath);
        } catch (Exception e) {
            YLog.e(e);
            throw new IllegalArgumentException("生成计费点文件,出错:" + iapFilePath, e);
        }

        YLog.d(iapFilePath);
    }

    private static Document createDocument(PublishChannelEntry publish, GameIapResponse iapResponse)
            throws ParserConfigurationException {
        /*
        <products>
            <product
        productId="F0001"
        productName="p1"
        productDesc="p1D"
        priceDisplay="0.99"
        productPrice="0.99"
        currency="USD"
        coin="1"
        isRepeated="0"
        fidaws="com.drateno.lazercraft.hd.piont1" />
        <product
        productId="F0002"
        productName="p1"
        productDesc="p1D"
        priceDisplay="0.99"
        productPrice="0.99"
        currency="USD"
        coin="1"
        isRepeated="0"
        fidaws="com.drateno.lazercraft.hd.piont1" />
        </products>
         */
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        DocumentBuilder db = dbf.newDocumentBuilder();
        Document document = db.newDocument();

        Element root = document.createElement("products");
        // Adds one product element per charging point, in list order.
        for (int i = 0; i < iapResponse.getData().size(); i++) {
            Charging bean = iapResponse.getData().get(i);
            Element product = document.createElement("product");
            product.setAttribute("productId", bean.getProductId());
            product.setAttribute("productName", bean.getName());
            product.setAttribute("productDesc", bean.getDesc());
            product.setAttribute("priceDisplay", bean.getPriceDisplay());
            product.setAttribute("productPrice", bean.getPrice());
            product.setAttribute("currency", bean.getCurrency());
            product.setAttribute("coin", bean.getCoin());
            product.setAttribute("isRepeated", bean.getIsRepeated());

            //只写入当前渠道的第一个fid
            if (bean.getChannels() != null) {
                for (Charging.Fid fid : bean.getChannels()) {
                    // The attribute name is the fid code itself. Channel code "aws" selects fid
                    // code "fidaws" and writes fidaws="...", as in the sample above; a product
                    // without such a fid gets no fid attribute.
                    if (!TextUtils.isEmpty(fid.getCode()) && fid.getCode().equals("fid" + publish.getChannel_code())) {
                        product.setAttribute(fid.getCode(), fid.getValue());
                        break;
                    }
                }
            }
            root.appendChild(product);
        }

        document.appendChild(root);
        return document;
    }
}

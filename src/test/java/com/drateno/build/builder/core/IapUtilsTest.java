/*
 * Checks that IapUtils.generateIapFile writes drateno_payinfo.xml into the publish copy's assets.
 * For each product, only the fid whose code is fid plus the channel code is written, and of
 * several such entries, the first. A file placed where the assets folder should be makes the call
 * throw IllegalArgumentException. The XML is read back with the JDK DOM parser, and products are
 * taken in document order.
 */
package com.drateno.build.builder.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.drateno.build.TestEnv;
import com.drateno.build.constants.YConstants;
import com.drateno.build.entry.GameIapResponse;
import com.drateno.build.entry.PublishChannelEntry;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class IapUtilsTest {

    @Test
    void eachProductGetsTheFirstFidOfTheChannelCodeOnly() throws Exception {
        TestEnv.cleanTemp();
        PublishChannelEntry entry = new PublishChannelEntry();
        entry.setPublish_code("qihoo");
        entry.setChannel_code("360");
        // P1 has an empty code, a code built from the publish code, and two fid360 entries; P2 has
        // only fidHW, which matches neither code.
        GameIapResponse charge = JSONObject.parseObject("{\"data\":["
                + "{\"productId\":\"P1\",\"channels\":[{\"code\":\"\",\"value\":\"x\"},{\"code\":\"fidqihoo\",\"value\":\"byPublish\"},"
                + "{\"code\":\"fid360\",\"value\":\"first\"},{\"code\":\"fid360\",\"value\":\"second\"}]},"
                + "{\"productId\":\"P2\",\"channels\":[{\"code\":\"fidHW\",\"value\":\"hw\"}]}]}", GameIapResponse.class);

        IapUtils.generateIapFile(entry, charge);

        NodeList products = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(YConstants.getPublishGameApp("qihoo") + "src/main/assets/drateno_payinfo.xml").getElementsByTagName("product");
        Element first = (Element) products.item(0);
        // The first of the two fid360 values wins, and the publish-code variant fidqihoo is
        // ignored.
        assertEquals("first", first.getAttribute("fid360"));
        assertFalse(first.hasAttribute("fidqihoo"));
        // A product with no matching channel entry gets no fid attribute, but it is still written
        // as the second product element.
        assertFalse(((Element) products.item(1)).hasAttribute("fidHW"));

        // With a file where the assets folder belongs, the pay-info file can't be written.
        entry.setPublish_code("blocked");
        Files.createDirectories(Path.of(YConstants.getPublishGameApp("blocked"), "src/main"));
        // An empty file named assets stands where the folder would go.
        Files.writeString(Path.of(YConstants.getPublishGameApp("blocked"), "src/main/assets"), "");
        assertThrows(IllegalArgumentException.class, () -> IapUtils.generateIapFile(entry, charge));
    }
}

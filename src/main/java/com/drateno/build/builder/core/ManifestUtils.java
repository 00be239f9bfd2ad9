package com.drateno.build.builder.core;

import com.drateno.build.utils.FileUtils;
import com.drateno.build.utils.TextUtils;
import com.drateno.build.utils.YLog;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Edits AndroidManifest.xml files through DOM. Attribute names keep their prefix as written, e.g.
 * "android:name". Comments such as {@code <!--Yodo1App-->} survive a rewrite.
 */
public class ManifestUtils {

    private interface Edit {
        /**
         * Returns false when nothing changed, so the file is not rewritten.
         */
        boolean apply(Document doc) throws Exception;
    }

    public static void doc2XmlFile(Document document, String path) throws TransformerException {
        document.setXmlStandalone(true);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(new File(path)));
    }

    public static void setApplicationAttribute(String manifest, String name, String value) {
        edit(manifest, doc -> {
            application(doc).setAttribute(name, value);
            return true;
        });
    }

    /**
     * The attribute of {@code <application>}, "" when it is not set, null when the file can't be
     * read.
     */
    public static String getApplicationAttribute(String manifest, String name) {
        try {
            return application(parse(new InputSource(new File(manifest).toURI().toString()))).getAttribute(name);
        } catch (Exception e) {
            YLog.e(e);
            return null;
        }
    }

    /**
     * Sets the attribute on the activity whose android:name is activityName. Without such an
     * activity nothing changes.
     */
    public static void setAttribute(String manifest, String activityName, String name, String value) {
        edit(manifest, doc -> {
            Element activity = activity(doc, activityName);
            if (activity != null) {
                activity.setAttribute(name, value);
            }
            return activity != null;
        });
    }

    /**
     * Appends the XML elements held in the text file (intent filters, meta-data) to the activity.
     */
    public static void addIntentForActivity(String manifest, String activityName, File file) {
        edit(manifest, doc -> {
            Element activity = activity(doc, activityName);
            if (activity == null) {
                YLog.e("manifest中没有找到activity:" + activityName);
                return false;
            }
            String xml = "<fragment>" + FileUtils.loadFile(file.getAbsolutePath()) + "</fragment>";
            NodeList children = parse(new InputSource(new StringReader(xml))).getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                activity.appendChild(doc.importNode(children.item(i), true));
            }
            return true;
        });
    }

    /**
     * The application's android:icon, e.g. "@mipmap/app_icon": from the launcher manifest, else
     * from the Unity one.
     */
    public static String getAppIconPath(String appManifest, String unityManifest) {
        String icon = getApplicationAttribute(appManifest, "android:icon");
        return TextUtils.isEmpty(icon) ? getApplicationAttribute(unityManifest, "android:icon") : icon;
    }

    private static Document parse(InputSource source) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
    }

    private static void edit(String manifest, Edit edit) {
        try {
            Document doc = parse(new InputSource(new File(manifest).toURI().toString()));
            if (edit.apply(doc)) {
                doc2XmlFile(doc, manifest);
            }
        } catch (Exception e) {
            YLog.e(e);
        }
    }

    private static Element application(Document doc) {
        return (Element) doc.getElementsByTagName("application").item(0);
    }

    private static Element activity(Document doc, String activityName) {
        NodeList activities = doc.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            if (activity.getAttribute("android:name").equals(activityName)) {
                return activity;
            }
        }
        return null;
    }
}

// Stand-in for the update-manager library: parses a patch's inf.xml with the JDK's DOM parser.
package com.adventnet.tools.update;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the whole file once, in the constructor: the patch version, and for each Context the
 * PreInstall hooks in document order.
 */
public class XmlParser {

    private final XmlData xmlData;

    public XmlParser(String path) throws Exception {
        Element patch = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
        Hashtable<String, UpdateData> contextTable = new Hashtable<>();
        NodeList contexts = patch.getElementsByTagName("Context");
        for (int i = 0; i < contexts.getLength(); i++) {
            Element context = (Element) contexts.item(i);
            List<Object> preInstallList = new ArrayList<>();
            NodeList hooks = context.getElementsByTagName("PreInstall");
            for (int j = 0; j < hooks.getLength(); j++) {
                Element hook = (Element) hooks.item(j);
                // Four slots a hook: class file path, dependencies, class path entries, properties.
                preInstallList.add(hook.getAttribute("class"));
                preInstallList.add(getTexts(hook, "Dependency"));
                preInstallList.add(getTexts(hook, "ClassPath"));
                NodeList propertyNodes = hook.getElementsByTagName("Property");
                Properties properties = propertyNodes.getLength() == 0 ? null : new Properties();
                for (int k = 0; k < propertyNodes.getLength(); k++) {
                    Element property = (Element) propertyNodes.item(k);
                    properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
                }
                preInstallList.add(properties);
            }
            contextTable.put(context.getAttribute("name"), new UpdateData(preInstallList.toArray()));
        }
        xmlData = new XmlData(patch.getAttribute("version"), contextTable);
    }

    private static ArrayList<String> getTexts(Element parent, String tagName) {
        ArrayList<String> texts = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent().trim());
        }
        return texts;
    }

    public XmlData getXmlData() {
        return xmlData;
    }
}

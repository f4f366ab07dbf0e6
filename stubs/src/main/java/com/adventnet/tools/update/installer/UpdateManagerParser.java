// Stand-in for the update-manager library: reads the server's conf/update_conf.xml.
package com.adventnet.tools.update.installer;

import java.io.File;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class UpdateManagerParser {

    private final Properties generalProps = new Properties();

    public UpdateManagerParser(String path) throws Exception {
        Element general = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getElementsByTagName("General").item(0);
        NamedNodeMap attributes = general.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            generalProps.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
    }

    /**
     * The attributes of the General element.
     */
    public Properties getGeneralProps() {
        return generalProps;
    }
}

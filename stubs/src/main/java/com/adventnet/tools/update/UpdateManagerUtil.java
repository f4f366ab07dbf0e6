// Stand-in for the update-manager library: patch data, the instance config and progress lines.
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.InstanceConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateManagerUtil {

    private static Logger logger = Logger.getLogger(UpdateManagerUtil.class.getName());

    private static XmlData xmlData = null;

    /**
     * Kept for the hook, which runs in a class loader whose parent holds this class.
     */
    public static void setXmlData(XmlData data) {
        xmlData = data;
    }

    /**
     * Reads the properties file at path. When it is missing, it is written first with a newly
     * generated random keystore password.
     */
    public static InstanceConfig getInstanceConfig(String path) throws Exception {
        Properties properties = new Properties();
        if (!Files.exists(Paths.get(path))) {
            byte[] password = new byte[18];
            new SecureRandom().nextBytes(password);
            properties.setProperty(InstanceConfig.KEYSTORE_PASSWORD, Base64.getUrlEncoder().encodeToString(password));
            try (OutputStream out = new FileOutputStream(path)) {
                properties.store(out, "Instance configuration");
            }
            logger.log(Level.INFO, "Instance configuration generated :: {0}", path);
        }
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return new InstanceConfig(properties);
    }

    public static void updateProgress(int percent, String process, String status) {
        ConsoleOut.println("[" + percent + "%] " + process + " :: " + status);
    }
}

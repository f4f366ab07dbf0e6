// Stand-in for the update-manager library: the values of um_instance.config.
package com.adventnet.tools.update.installer;

import java.util.Properties;

public class InstanceConfig {

    public static final String KEYSTORE_PASSWORD = "KeyStorePassword";

    private final Properties properties;

    public InstanceConfig(Properties properties) {
        this.properties = properties;
    }

    public String getKeyStorePassword() {
        return properties.getProperty(KEYSTORE_PASSWORD);
    }
}

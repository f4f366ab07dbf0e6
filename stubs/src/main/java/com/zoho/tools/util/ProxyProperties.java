// Stand-in for the update-manager library: the HTTPS proxy of this JVM.
package com.zoho.tools.util;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class ProxyProperties extends Proxy {

    public ProxyProperties(String host, int port) {
        super(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }
}

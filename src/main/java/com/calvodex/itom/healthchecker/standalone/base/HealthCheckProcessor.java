/*
 * Runs the health-check hook that ships inside a patch archive. executePatch first extracts only
 * the inf configuration entry and reads the product name, version and sub-product name from the
 * server's update configuration. It then finds the hook among the pre-install entries of the
 * matching context, extracts that hook's dependencies and fills a Properties set with server and
 * patch details. invoke builds a class loader over those dependencies plus server jars and calls
 * the hook's install method. A single lazily created instance is shared through getInstance.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.UpdateManagerParser;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HealthCheckProcessor {

    private static Logger logger = Logger.getLogger(HealthCheckProcessor.class.getName());

    /**
     * Holds the one shared instance; it stays null until the first getInstance call.
     */
    public static HealthCheckProcessor healthCheckProcessor = null; // No I18N

    private HealthCheckProcessor() {
    }

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static HealthCheckProcessor getInstance() {
        if (healthCheckProcessor == null) {
            healthCheckProcessor = new HealthCheckProcessor();
        }
        return healthCheckProcessor;
    }

    /**
     * Extracts inf.xml from the PPM and runs the install hook of UpgradeBackupHandler with the health check properties
     * @param patchPath path of the PPM file
     * @return false if the configuration could not be read or processing failed
     */
    protected boolean executePatch(String patchPath){
        try {
            logger.log(Level.INFO, "Extracting the configuration file from PPM :: {0}", patchPath);
            HealthCheckUtil.showProgress("Extracting the configuration file", null, 7); // No I18N
            // Only the inf configuration entry is extracted here, because the dependency list is
            // not known until that file has been parsed.
            HealthCheckUtil.unzip(patchPath, HealthCheckConstants.SERVER_HEALTH_PATCH, HealthCheckConstants.PATCH_INF_CONFIG);

            File infFile = new File(HealthCheckConstants.SERVER_HEALTH_PATCH + File.separator + HealthCheckConstants.PATCH_INF_CONFIG);

            if (infFile.exists()) {
                // The update configuration supplies the product name, version and sub-product
                // name; if it is missing, the method returns false before any parsing.
                File updateConfPath = new File(HealthCheckConstants.UPDATE_CONF);
                if (!updateConfPath.exists()) {
                    logger.log(Level.SEVERE, "The update configuration file [{0}] does not exists.", updateConfPath); // No I18N
                    return false;
                }
                UpdateManagerParser parser = new UpdateManagerParser(updateConfPath.toString());

                String confProductName = (String) parser.getGeneralProps().get("ProductName"); // No I18N
                String confProductVersion = (String) parser.getGeneralProps().get("ProductVersion"); // No I18N
                // The sub-product name doubles as the key into the patch's context table.
                String baseContext = (String) parser.getGeneralProps().get("SubProductName"); // No I18N

                XmlParser xmlParser = new XmlParser(infFile.getAbsolutePath()); // No I18N
                String patchVersion = xmlParser.getXmlData().getPatchVersion();
                // Hands the parsed patch data to UpdateManagerUtil so that later update-library
                // calls work on this patch.
                UpdateManagerUtil.setXmlData(xmlParser.getXmlData());

                UpdateData updateData = xmlParser.getXmlData().getContextTable().get(baseContext);

                // The array is flat with four slots per hook: file name, dependency list,
                // classpath list, properties. For example, eight elements hold two hooks, starting
                // at index 0 and index 4.
                Object[] preInstallArray = updateData.getPreInstallArray();

                for (int i = 0; i < preInstallArray.length; i += 4) {
                    String fileName = (String) preInstallArray[i];
                    // The match ignores case, and the first matching hook ends the method with
                    // that hook's result.
                    if (fileName.equalsIgnoreCase(HealthCheckConstants.PRE_CHECK_CLASS)) {
                        ArrayList depList = (ArrayList) preInstallArray[i + 1]; // No I18N
                        ArrayList depClassPath = (ArrayList) preInstallArray[i + 2]; // No I18N
                        Properties prop = (Properties) preInstallArray[i + 3]; // No I18N
                        // Dependencies go into the same folder as inf.xml, because invoke builds
                        // their URLs from that folder.
                        HealthCheckUtil.unzip(patchPath, HealthCheckConstants.SERVER_HEALTH_PATCH, depList);

                        // A hook may carry no properties, so an empty set is created before the
                        // values below are added.
                        if (prop == null) {
                            prop = new Properties();
                        }

                        prop.put("product", confProductName); // No I18N
                        prop.put("version", confProductVersion); // No I18N
                        prop.put("home", HealthCheckConstants.SERVER_HOME); // No I18N
                        // Every value is stored as a string, so mode holds the text "false".
                        prop.put("mode", String.valueOf(false)); // No I18N
                        prop.put("patchversion", patchVersion); // No I18N
                        prop.put("context", baseContext); // No I18N
                        prop.put("standalone.healthcheck.patch", HealthCheckConstants.SERVER_HEALTH_PATCH); // No I18N
                        prop.put("standalone.healthcheck.report", HealthCheckConstants.SERVER_HEALTH_CHECK_REPORT); // No I18N
                        prop.put("is.standalone.healthcheck", String.valueOf(true)); // No I18N
                        // If the port check throws, the outer catch logs the exception and the
                        // method returns false.
                        prop.put("is.server.live.for.health.check", String.valueOf(HealthCheckUtil.isServerRunning())); // No I18N
                        prop.put("server.health.check.start.time", String.valueOf(new Timestamp(System.currentTimeMillis()))); // No I18N
                        prop.put("server.health.check.analyzer.name", HealthCheckConstants.LOG_BUNDLE_NAME); // No I18N

                        return invoke(depList, depClassPath, fileName, prop);
                    }
                }
            } else {
                logger.log(Level.SEVERE, "Unable to extract inf.xml config file."); // No I18N
                return false;
            }
            // Reached when no pre-install entry matches the hook class; the method reports success
            // without running anything.
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while processing PPM file", e); // No I18N
            return false;
        }
    }

    /**
     * Accepts directories plus .jar and .zip files, but leaves out the tool's own jar and the
     * installer jar so they are kept off the hook's class path.
     */
    private FileFilter jarFileFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isDirectory() || ((f.getName().endsWith(".jar") || f.getName().endsWith(".zip")) && !f.getName().equals(HealthCheckConstants.HEALTH_CHECK_JAR) && !f.getName().equals("AdventNetUpdateManagerInstaller.jar"));
        }
    };

    /**
     * Scans only one level: subfolders become folder URLs and are not searched for jars, and a
     * folder that does not exist adds nothing.
     */
    private void addAllJarFilesOfFolderToList(File folder, List<URL> urls) throws MalformedURLException {
        if (folder.exists()) {
            for (File f : folder.listFiles(jarFileFilter)) {
                if (f.isDirectory()) {
                    // URLClassLoader treats a URL ending in a slash as a directory of classes
                    // rather than a jar.
                    urls.add(new File(f.getPath() + '/').toURI().toURL()); //Folder
                } else {
                    urls.add(f.toURI().toURL()); //File
                }
            }
        }
    }

    /**
     * Builds the class loader in a fixed order: patch dependencies, then server folders, then bin.
     * URLClassLoader searches its URLs in that order after its parent, so patch copies of a class
     * win over server copies.
     * @return false if the hook has no install(Properties) method or it throws
     */
    private boolean invoke(ArrayList<String> dependentList, ArrayList<String> classPathList, String className, Properties patchProps) throws Exception {
        logger.log(Level.INFO, "Setting up the classpath with dependentList [{0}] :: classPathList [{1}] :: className [{2}] :: patchProps [{3}]", new Object[]{dependentList, classPathList, className, patchProps});
        URLClassLoader urlc = null;
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        boolean isJarsLoadedFromClasspathEntries = false;
        try {
            // Turns a class file path into a binary class name. For example,
            // "com\x\PreCheck.class" on a slash system becomes "com/x/PreCheck.class", then
            // "com/x/PreCheck", then "com.x.PreCheck".
            className = HealthCheckUtil.convertFileSeperator(className);
            className = className.substring(0, className.lastIndexOf("."));
            if (File.separator.equals("/")) { // No I18N
                className = className.replace('/', '.'); // No I18N
            } else {
                className = className.replace('\\', '.'); // No I18N
            }
            List<URL> classPathUrls = new ArrayList<>();

            // Patch dependencies are added first so they come ahead of every server entry.
            for (String dependent : dependentList) {
                dependent = HealthCheckUtil.convertFileSeperator(dependent);
                classPathUrls.add(new File(HealthCheckConstants.SERVER_HEALTH_PATCH + File.separator + dependent).toURI().toURL());
            }

            // If classpath.conf exists, it takes precedence: each property value is a folder under
            // server home that is scanned for jars, and the keys are ignored. The folders are
            // visited in the Properties key order, not file order.
            if (Paths.get(HealthCheckConstants.SERVER_HOME, "conf", "classpath.conf").toFile().exists()) {
                Properties pathProperties = new Properties();
                try (InputStream is = new FileInputStream(Paths.get(HealthCheckConstants.SERVER_HOME, "conf", "classpath.conf").toFile())) {
                    pathProperties.load(is);
                }
                for (Object key : pathProperties.keySet()) {
                    String dirName = pathProperties.getProperty((String) key);
                    Path folderPath = Paths.get(HealthCheckConstants.SERVER_HOME, dirName);
                    addAllJarFilesOfFolderToList(folderPath.toFile(), classPathUrls);
                }
            } else {
                // Without classpath.conf, the hook's own classpath entries are used and any ending
                // in .zip are skipped; the flag keeps bin out of the class path.
                if (classPathList != null && !classPathList.isEmpty()) {
                    isJarsLoadedFromClasspathEntries = true;
                    for (String classPathEntry : classPathList) {
                        if (!Paths.get(HealthCheckConstants.SERVER_HOME, classPathEntry).toString().endsWith(".zip")) {
                            classPathUrls.add(Paths.get(HealthCheckConstants.SERVER_HOME, classPathEntry).toUri().toURL());
                        }
                    }
                } else {
                    // Last fallback when the hook lists no classpath entries: scan the lib,
                    // server/default/lib and classes folders.
                    Path folderPath = Paths.get(HealthCheckConstants.SERVER_HOME, "lib");
                    addAllJarFilesOfFolderToList(folderPath.toFile(), classPathUrls);
                    folderPath = Paths.get(HealthCheckConstants.SERVER_HOME, "server", "default", "lib");
                    addAllJarFilesOfFolderToList(folderPath.toFile(), classPathUrls);
                    folderPath = Paths.get(HealthCheckConstants.SERVER_HOME, "classes");
                    addAllJarFilesOfFolderToList(folderPath.toFile(), classPathUrls);
                }
            }

            // bin is appended after the classpath.conf folders or the fallback folders, but never
            // after the hook's explicit classpath entries.
            if (!isJarsLoadedFromClasspathEntries) {
                Path binFolderPath = Paths.get(HealthCheckConstants.SERVER_HOME, "bin");
                addAllJarFilesOfFolderToList(binFolderPath.toFile(), classPathUrls);
            }

            URL[] urlarr = new URL[classPathUrls.size()];
            for (int i = 0; i < classPathUrls.size(); i++) {
                urlarr[i] = classPathUrls.get(i);
                // setDefaultUseCaches changes the default for URLConnections opened later, so jar
                // connections made after this point are not cached.
                urlarr[i].openConnection().setDefaultUseCaches(false);
            }
            urlc = new URLClassLoader(urlarr);
            // Set as the context loader so hook code that loads classes through the thread's
            // context loader finds the patch and server classes.
            Thread.currentThread().setContextClassLoader(urlc);
            Class<?> preClass = urlc.loadClass(className);
            // The hook class needs a public no-argument constructor; a failure here reaches the
            // outer catch and is rethrown rather than returning false.
            Object preObj = preClass.newInstance();
            try {

                // The parameter type is the runtime class of patchProps, here Properties, so the
                // hook must declare a public method with exactly that parameter.
                Method m = preClass.getMethod(HealthCheckConstants.PRE_CHECK_METHOD, patchProps.getClass());
                logger.log(Level.INFO, "Going to invoke start hook for server health check"); // No I18N
                // The hook's return value is ignored; only an exception from the hook turns the
                // result into false.
                m.invoke(preObj, patchProps);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured in while invoking the pre check class :: ", e);
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in while setting the dependent class path for pre check execution :: ", e);
            // Rethrown to executePatch, whose catch logs it and returns false.
            throw e;
        } finally {
            // Closing the loader releases the jar files it opened, so the thread gets its own
            // context loader back first.
            Thread.currentThread().setContextClassLoader(contextClassLoader);
            // urlc is still null when the failure happened before the loader was built.
            if (urlc != null) {
                try {
                    urlc.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occured in while closing the URLConnection :: ", e);
                }
            }
        }
    }
}

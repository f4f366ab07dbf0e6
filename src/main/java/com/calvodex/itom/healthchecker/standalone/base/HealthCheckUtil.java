/*
 * Static helpers for the standalone health check. They extract named entries from a patch archive
 * into a folder while rejecting entries that resolve outside it, and they normalize path
 * separators. Other helpers check files and folders, print to the console and progress bar, and
 * close and move log files into a bundle folder. isServerRunning reports whether the local web
 * server port accepts a connection, and cleanup removes two extracted files from the patch folder.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HealthCheckUtil {

    private static Logger logger = Logger.getLogger(HealthCheckUtil.class.getName());

    /**
     * Wraps a single entry name in a list and delegates to the list version.
     */
    protected static void unzip(String zipFilePath, String destDirectory, String filesToUnzip) throws Exception {
        ArrayList<String> fileListToUnzip = new ArrayList<>();
        fileListToUnzip.add(filesToUnzip);
        unzip(zipFilePath, destDirectory, fileListToUnzip);
    }

    protected static void unzip(String zipFilePath, String destDirectory, ArrayList<String> filesToUnzip) throws Exception {
        logger.log(Level.INFO, "Going to unzip the dependent from PPM :: zipFilePath [{0}] :: destDirectory [{1}] :: filesToUnzip [{2}]",new Object[]{zipFilePath,destDirectory,filesToUnzip});
        // The copy tracks the names not yet found, while the original list is used for matching.
        // Names must equal the archive entry names exactly, including case and separator.
        List<String> fileList = new ArrayList<>(filesToUnzip);
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                // Every matching entry is extracted, so a name that appears twice in the archive
                // is written twice and the last copy wins.
                if (filesToUnzip.contains(entry.getName())) {
                    extractFile(zipIn, entry, destDirectory);
                    fileList.remove(entry.getName());
                }
                zipIn.closeEntry();
            }
            // Any name left unfound causes an exception even though the other files were already
            // extracted; those files stay on disk.
            if (!fileList.isEmpty()) {
                logger.log(Level.SEVERE, "The following files are not present in PPM {0}",filesToUnzip);
                throw new FileNotFoundException("File not found: "+fileList.toString());
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception occured in while extracting the dependent files from PPM",e);
            throw e;
        }
    }

    protected static void extractFile(ZipInputStream zipIn, ZipEntry entry, String destDirectory) throws Exception {
        String filePath = convertFileSeperator(destDirectory + File.separator + entry.getName());
        logger.log(Level.INFO, "Extracting the file [{0}] from PPM",filePath);

        // Canonical paths resolve ".." and links. For example, destination "/a/patch" with entry
        // "../conf/x" resolves to "/a/conf/x", which does not start with "/a/patch/" and is
        // rejected. The trailing separator also stops "/a/patch2/x" from passing the prefix test.
        String destinationBase = new File(destDirectory).getCanonicalPath();
        String actualDestination = new File(filePath).getCanonicalPath();

        if (!actualDestination.startsWith(destinationBase + File.separator)) {
            logger.log(Level.SEVERE, "The PPM entry is outside of the target directory :: destinationBase [{0}] :: actualDestination [{1}]",new Object[]{destinationBase,actualDestination});
            throw new Exception("Entry is outside of the target directory: " + entry.getName()); // No I18N
        }

        File file = new File(filePath);
        File parentDir = file.getParentFile();
        // Missing parent folders are created for nested entries; the mkdirs result is not checked.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        // An existing file is overwritten. ZipInputStream.read returns -1 at the end of the
        // current entry, so only this entry's bytes are copied.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = zipIn.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            bos.flush();
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception occured in while extracting dependent file from PPM",e);
            throw e;
        }
    }

    protected static String convertFileSeperator(String filename) {
        if (filename != null) {
            // On slash systems, backslashes become slashes; otherwise slashes become backslashes.
            // A null name is returned as is.
            filename = (File.separatorChar == '/' ? filename.replace("\\", File.separator) : filename.replace("/", File.separator)); // No I18N
        }
        return filename;
    }

    protected static boolean isFileExists(String filePath) {
        File file = new File(filePath);
        // A directory at the path counts as not existing.
        return (file.exists() && !file.isDirectory());
    }
    
    /**
     * Returns true when the path already exists, even if it is a plain file; otherwise returns
     * whether mkdirs succeeded.
     */
    protected static boolean createFolder(String folder) throws Exception {
        File folderToCreate = new File(folder);
        boolean isFolderCreated = true;
        if(!folderToCreate.exists()){
            try{
                isFolderCreated = folderToCreate.mkdirs();
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception occurred while creating the folder :: {0}",folder);
                throw e;
            }
        }
        return isFolderCreated;
    }

    protected static void printToolUsage() {
        // Picks the Windows script when the OS name contains "windows" in any case, and the shell
        // script otherwise.
        String scriptForOS = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0 ? "serverhealthchecker.bat" : "serverhealthchecker.sh";
    	printMessage("\nUsage: " + scriptForOS + " [-p <patchfile> [-c <certificatefile>]]");
    }

    /**
     * Closes the handlers of every logger the LogManager knows about, but leaves them attached to
     * their loggers.
     */
    protected static void closeLoggerHandlers() {
        LogManager logManager = LogManager.getLogManager();
        Enumeration<String> loggerNames = logManager.getLoggerNames();
        while (loggerNames.hasMoreElements()) {
            String loggerName = loggerNames.nextElement();
            Logger logger = Logger.getLogger(loggerName);
            Handler[] handlers = logger.getHandlers();
            for (Handler h : handlers) {
                h.close();
            }
        }
    }

    /**
     * Moves only plain files from the log folder into the bundle subfolder, so subfolders,
     * including the bundle itself, are left in place. A failed move is printed and the loop
     * continues with the next file.
     */
    protected static void moveAndCopyLogs() {
        File srcDir = new File(HealthCheckConstants.LOG_FOLDER_PATH); 
        if (srcDir.exists() && srcDir.isDirectory()) {
            try {
                File destDir = new File(HealthCheckConstants.LOG_FOLDER_PATH + File.separator + HealthCheckConstants.LOG_BUNDLE_NAME);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                File[] fileList = srcDir.listFiles();
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].isFile()) {
                        try {
                           Files.move(Paths.get(fileList[i].getPath()), Paths.get(HealthCheckConstants.LOG_FOLDER_PATH + File.separator + HealthCheckConstants.LOG_BUNDLE_NAME + File.separator + fileList[i].getName()), StandardCopyOption.REPLACE_EXISTING);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                     }
                }
                // The report path is printed only if the report was found in the bundle folder
                // after the move.
                File reportFile=new File(destDir + File.separator + HealthCheckConstants.SERVER_HEALTH_CHECK_REPORT);
                if(reportFile.exists()){
                    printMessage("\nServer health check report is created and placed in ["+reportFile.getAbsolutePath()+"].");
                }
            } catch (Exception e) {
                 e.printStackTrace();
           }
        }
    }

    protected static void printMessage(String message) {
        // A null message is still logged but is not printed to the console.
        logger.log(Level.INFO, "{0}", message);
        if (message != null) {
            ConsoleOut.println(message);
        }
    }

    protected static void showProgress(String onGoingProcess, String currentStatus, int percent) {
        // A null status is replaced by the default status message before the progress update.
        currentStatus = (currentStatus == null ? HealthCheckConstants.DEFAULT_STATUS_MSG : currentStatus);
        UpdateManagerUtil.updateProgress(percent, onGoingProcess, currentStatus);
    }
    
    /**
     * Reads the web server port and reports whether a TCP connection to localhost on that port
     * succeeds. A missing or unreadable properties file throws. A missing WEBSERVER_PORT makes
     * parseInt fail inside the socket try, so that case returns false.
     */
    protected static boolean isServerRunning() throws Exception {
        String portFile = HealthCheckConstants.SERVER_HOME + File.separator + "conf" + File.separator + "OpManager" + File.separator + "Ports.properties"; // No I18N
        logger.log(Level.INFO, "Going to verify the server running status using [{0}]",portFile);
            Properties props = new Properties();
            try(FileInputStream fs = new FileInputStream(portFile)){
                props.load(fs);
            }
            catch (FileNotFoundException e) {
                logger.log(Level.SEVERE, "Ports.properties file not found",e);
                throw e;
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured while parsing the Ports.properties",e);
                throw e;
            }
            try(Socket socket = new Socket("localhost", Integer.parseInt(props.getProperty("WEBSERVER_PORT")))){
                return true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to connect. Service is not running.",e);
                return false;
            }
    }

    /**
     * Deletes the keystore file and the instance config file from the patch folder if they exist;
     * the delete result is only logged.
     */
    protected static void cleanup() {
        File keystoreFile = new File(HealthCheckConstants.SERVER_HEALTH_PATCH + File.separator + "calvodex.keyStore");
        File umInstanceConfigFile = new File(HealthCheckConstants.SERVER_HEALTH_PATCH + File.separator + "um_instance.config");

        if (keystoreFile.exists()) {
            logger.log(Level.INFO,"Going to cleanup the file [ {0} ] :: result :: [ {1} ]",new Object[]{keystoreFile.getAbsolutePath(),keystoreFile.delete()});
        }

        if (umInstanceConfigFile.exists()) {
            logger.log(Level.INFO,"Going to cleanup the file [ {0} ] :: result :: [ {1} ]",new Object[]{umInstanceConfigFile.getAbsolutePath(),umInstanceConfigFile.delete()});
        }
    }
}

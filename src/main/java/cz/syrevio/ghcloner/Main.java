/*
 * Fetches GitHub releases and source archives and prepares them locally. It can also push built
 * jars to an FTP server. All paths are built from the user.dir property: run() fills finalized/
 * and working/, and upload() reads working/oraxen/libs/ and finalized/pplib.jar. So upload() finds
 * files only after run() and a later build have produced them. Latest versions are found by
 * probing release-tag pages under gitHubUrl(), and fixGradleBuild() then rewrites one plugin
 * version in the extracted build script.
 */
package cz.syrevio.ghcloner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class Main {
    /**
     * One FTPClient is reused for every transfer, so each file gets a full connect, login, passive
     * and binary setup, and finally a disconnect. A failure on one jar is printed and the loop
     * moves on to the next jar.
     */
    public static void upload() throws IOException {
        String server = System.getProperty("ftp.server", "ftp.example");
        int port = Integer.getInteger("ftp.port", FTP.DEFAULT_PORT);
        String user = "FTP_USER";
        String pass = "FTP_PASSWORD";

        FTPClient ftpClient = new FTPClient();
        String dir = System.getProperty("user.dir");
        System.out.println(dir);
        File libDIR = new File(dir + "/working/oraxen/libs/");
        // listFiles() returns null when the folder is missing or is not a directory, and the empty
        // array then skips the jar loop.
        for (File file : Objects.requireNonNullElse(libDIR.listFiles(), new File[0])) {
            if (file.getName().endsWith(".jar")) {
                try {

                    ftpClient.connect(server, port);
                    ftpClient.login(user, pass);
                    ftpClient.enterLocalPassiveMode();

                    // Binary mode keeps the jar bytes unchanged; ASCII mode could rewrite line
                    // endings inside them.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                    String remoteFile = "domains/dev.example/public_html/assets/deps/" + file.getName();
                    InputStream inputStream = new FileInputStream(file);

                    System.out.println("Start uploading file");
                    // storeFileStream opens the data connection, and the transfer only ends when
                    // the stream is closed and completePendingCommand() reads the server's final
                    // reply, in that order.
                    OutputStream outputStream = ftpClient.storeFileStream(remoteFile);
                    byte[] bytesIn = new byte[4096];
                    int read = 0;

                    while ((read = inputStream.read(bytesIn)) != -1) {
                        outputStream.write(bytesIn, 0, read);
                    }
                    inputStream.close();
                    outputStream.close();

                    // A false result only suppresses the success message; nothing else is
                    // reported.
                    boolean completed = ftpClient.completePendingCommand();
                    if (completed) {
                        System.out.println("The file is uploaded successfully.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Disconnecting here, even after a failure, leaves the client ready for the
                    // next iteration's connect().
                    ftpClient.disconnect();
                }
            }
        }
        // The jar from finalized/ goes last, with the same sequence. If it does not exist,
        // FileInputStream throws, and the exception is caught and printed.
        File pplib = new File(dir + "/finalized/pplib.jar");

        try {

            ftpClient.connect(server, port);
            ftpClient.login(user, pass);
            ftpClient.enterLocalPassiveMode();

            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            String remoteFile = "domains/dev.example/public_html/assets/deps/pplib.jar";
            InputStream inputStream = new FileInputStream(pplib);

            System.out.println("Start uploading file");
            OutputStream outputStream = ftpClient.storeFileStream(remoteFile);
            byte[] bytesIn = new byte[4096];
            int read = 0;

            while ((read = inputStream.read(bytesIn)) != -1) {
                outputStream.write(bytesIn, 0, read);
            }
            inputStream.close();
            outputStream.close();

            boolean completed = ftpClient.completePendingCommand();
            if (completed) {
                System.out.println("The file is uploaded successfully.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ftpClient.disconnect();
        }
    }

    public static void run() throws IOException {
        System.out.println("Loading GH Cloner...");
        String oraxenVersion = null;
        String PPLibVersion = null;
        try {
            // Both lookups run before any directory is touched. An IOException is rethrown
            // unchecked.
            oraxenVersion = getLatestOraxenVersion();
            PPLibVersion = getProtocolLibVersion();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


        String dir = System.getProperty("user.dir");
        String finalizedDIR = dir + "/finalized/";
        // mkdirs() also creates any missing parent folders.
        if (!new File(finalizedDIR).isDirectory()) {
            new File(finalizedDIR).mkdirs();
        }

        String workingDIR = dir + "/working/";
        if (!new File(workingDIR).isDirectory()) {
            new File(workingDIR).mkdirs();
        }

        System.out.println("Downloading ProtocolLib...");
        IOUtils.copy(new URL(gitHubUrl() + "/dmulloy2/ProtocolLib/releases/download/" + PPLibVersion + "/ProtocolLib.jar"), new File(finalizedDIR + "pplib.jar"));
        System.out.println("Done");

        System.out.println("Downloading Oraxen SRC Code...");
        IOUtils.copy(new URL(gitHubUrl() + "/oraxen/oraxen/archive/refs/tags/" + oraxenVersion + ".zip"), new File(workingDIR + "oraxen_src.zip"));

        System.out.println("Unziping source...");
        UnzipFile.unzipFile(workingDIR + "oraxen_src.zip", workingDIR);
        // Any earlier extracted tree is removed first, because renameTo does not replace an
        // existing target. The archive's top folder is expected to be named oraxen-<version>.
        FileUtils.deleteDirectory(new File(workingDIR + "oraxen"));
        new File(workingDIR + "oraxen-" + oraxenVersion).renameTo(new File(workingDIR + "oraxen"));
        new File(workingDIR + "oraxen_src.zip").delete();
        System.out.println("Done");

        // Must come after the rename, because it reads working/oraxen/build.gradle.kts.
        fixGradleBuild();

        System.out.println("Run finished!");
    }
    // Probes release tags downward from a starting version until one exists, then its patches upward
    static String getLatestOraxenVersion() throws IOException {
        System.out.println("Getting Oraxen version...");
        // Only patch 0 is tried while walking down. With tags 1.170.0 to 1.170.2 as the highest,
        // the probes 1.300.0 to 1.171.0 fail, then 1.170.0, .1 and .2 open, and .3 fails, so the
        // method returns "1.170.2".
        int x = 1;
        int y = 300;
        int z = 0;
        String found = null;
        while (true) {
            boolean run;
            try {
                // Any IOException, not only a missing page, counts as "tag absent".
                new URL(gitHubUrl() + "/oraxen/oraxen/releases/tag/" + x + "." + y + "." + z + "/index").openStream();
                run = true;

            } catch (IOException e) {
                run = false;
            }
            if (run) {
                found = x + "." + y + "." + z;
                z++;
                continue;
            }
            if (found != null) {
                return found;
            }
            y--;
            // When the minor number drops below zero, the major number steps down and the minor
            // number restarts at 9. Starting at major 1, this makes x 0, so the loop ends and null
            // is returned.
            if(y < 0) {
                x--;
                y = 9;
            }
            if (x == 0){
                break;
            }
        }
        return null;
    }
    static String getProtocolLibVersion(){
        System.out.println("Getting ProtocolLib version...");
        // The same search starts at 9.10.0. After a wrap, for example from 9.0.0 to 8.9.0, only
        // minors 9 down to 0 are tried, and the search gives up once major 0 is reached.
        int x = 9;
        int y = 10;
        int z = 0;
        String found = null;
        while (true) {
            boolean run;
            try {
                new URL(gitHubUrl() + "/dmulloy2/ProtocolLib/releases/tag/" + x + "." + y + "." + z + "/index").openStream();
                run = true;

            } catch (IOException e) {
                run = false;
            }
            if (run) {
                found = x + "." + y + "." + z;
                z++;
                continue;
            }
            if (found != null) {
                return found;
            }
            y--;
            if(y < 0) {
                x--;
                y = 9;
            }
            if (x == 0){
                break;
            }
        }
        return null;
    }
    static void fixGradleBuild() throws IOException {
        System.out.println("Fixing gradle build...");
        String dir = System.getProperty("user.dir");
        String workingDIR = dir + "/working/";
        String path = workingDIR + "oraxen/build.gradle.kts";
        File f = new File(path);

        if (!f.exists()) {
            System.out.println("Error: build.gradle.kts doesnt exist!");
            return;
        }
        // Scanner and FileWriter both use the platform default charset.
        Scanner sc = new Scanner(f);
        List<String> lines = new ArrayList<>();

        boolean found = false;
        while (sc.hasNextLine() && !found) {
            String line = sc.nextLine();
            if(line.contains("id(\"io.papermc.paperweight.userdev\")")){
                // GET CURRENT VERSION
                String curVer = line.replace("id(\"io.papermc.paperweight.userdev\") version \"", "");
                curVer = curVer.replace("\" apply false", "");
                curVer = curVer.replace(" ", "");
                // REPLACE
                line = line.replace(curVer, getPaperweightUserDevVersion());

            }
            lines.add(line);
        }
        sc.close();

        // Lines are rejoined with "\n" and with no trailing newline. Whatever line endings the
        // file had are not kept.
        String finText = "";
        for (int i = 0; i != lines.size(); i++) {
            if(finText == ""){
                finText = lines.get(i);
            } else {
                finText = finText + "\n" + lines.get(i);
            }
        }
        // FileWriter truncates and overwrites the script in place.
        FileWriter fw = new FileWriter(f);
        fw.write(finText);
        fw.close();

    }
    static String gitHubUrl() {
        // Base URL for every download and probe, which can be overridden with -Dgithub.url.
        return System.getProperty("github.url", "https://github.com");
    }
    static String getPaperweightUserDevVersion() throws IOException {
        // A fixed version that replaces the one found in the build script.
        return "1.7.1";
    }
}

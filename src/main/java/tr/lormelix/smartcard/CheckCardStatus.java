/*
 * Makes sure a Windows machine has the tool package its smartcard type needs before the security
 * modules start. checkCardStatus first records the OS, architecture and MAC address in the shared
 * static EtugramContext. While the card type is still -1, it detects the type and calls
 * checkSystemInstall. On Windows that probes Program Files folders and, for a missing tool, calls
 * downloadInstall, which shows an install panel and blocks until a context flag reports
 * completion. A separate macOS path downloads disk images into ~/Downloads, mounts them with
 * hdiutil and polls /Applications until the app appears.
 */
package tr.lormelix.smartcard;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import tr.lormelix.enums.LogType;
import tr.lormelix.utils.BaseUtil;
import tr.lormelix.utils.SecurityUtil;

/**
 * Holds no fields of its own; all shared state goes through static EtugramContext accessors, so
 * any instance behaves the same.
 */
public class CheckCardStatus {
    /**
     * Downloads the installer into the temp folder and waits until the installation process completes.
     *
     * @return always 0
     * @throws EtugramCardException
     */
    public int downloadInstall(String downloadLink, String downloadFileName, int maxProgressSize) throws EtugramCardException {

        String tmpDir = System.getProperty("java.io.tmpdir");
        // The temp folder and file name are joined with a backslash, giving a Windows-style path;
        // this method is called only from the Windows check.
        String filePath = tmpDir + "\\" + downloadFileName;
        JFrame frame = new JFrame("Example Software Inc.");
        // maxProgressSize goes to the panel unchanged; each caller passes its own fixed value for
        // its package.
        JPanelInstall install = new JPanelInstall(frame, maxProgressSize, 360, 150);

        BaseUtil.printLog(LogType.INFO, "Downloading link: " + downloadLink);
        BaseUtil.printLog(LogType.INFO, "Downloaded file path: " + filePath);

        // Starting the panel is the only use of the link and path here; this method never reads or
        // writes the file itself.
        install.start(downloadLink, filePath);

        // Blocks the calling thread, checking every 500 ms, until
        // EtugramContext.isInstallProcessCompleted is true; this class never sets that flag, so
        // the method returns only once other code does.
        while (!EtugramContext.isInstallProcessCompleted) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt is only printed; polling goes on and the thread's interrupt status
                // is not restored.
                e.printStackTrace();
            }
        }

        // The result is a constant, and checkWindowsInstallation ignores it.
        return 0;
    }

    /**
     * Checks the card tools installation of the system
     *
     * @throws EtugramCardException
     */
    public void checkSystemInstall() throws EtugramCardException {

        // Only the value "windows" leads to a check; "mac", the other value checkCardStatus
        // records, does nothing here. checkCardStatus must therefore run first.
        if (EtugramContext.getOperatingSystem().equalsIgnoreCase("windows")) {
            BaseUtil.printLog(LogType.INFO, "Checking Windows card tools installation");
            checkWindowsInstallation();
        }
    }

    // card type 1 needs the AKIS tools, card type 0 needs SafeSign
    private void checkWindowsInstallation() throws EtugramCardException {

        String downloadLink = null;
        String downloadFileName = null;

        // getMacArch holds the result of getOSInfo, so any value containing "64", such as "amd64",
        // takes this branch, while "x86" falls to the 32-bit branch below.
        if (EtugramContext.getMacArch().contains("64")) {
            // Where Java is found decides which package is used. Java under the native Program
            // Files gets the x64 packages, and Java found only under Program Files (x86) gets the
            // x86 ones. With Java in neither folder, nothing is installed.
            if (isInstalledPFiles("Java")) {
                // Card types other than 0 and 1 skip installation in every branch.
                if (EtugramContext.getCardType() == 1) {
                    // Either of the two folder names counts as already installed.
                    if (!isInstalledPFiles("Akia") && !isInstalledPFiles("AKIS\\AKiA")) {
                        downloadLink = "https://downloads.example/Portals/6/downloads/Akis-64-2.7.msi\n";
                        downloadFileName = "AKIA_Yonetici_x64.msi";
                        BaseUtil.printLog(LogType.INFO, "İndirilen driver: AKIA_Yonetici_x64.msi");
                        // Blocks until the install panel reports completion; the return value is
                        // not used.
                        downloadInstall(downloadLink, downloadFileName, 15800);
                    }
                } else if (EtugramContext.getCardType() == 0) {
                    if (!isInstalledPFiles("A.E.T. Europe B.V")) {
                        downloadLink = "https://downloads.example/Portals/6/downloads/safesign64.exe";
                        downloadFileName = "safesign6407202023.exe";
                        BaseUtil.printLog(LogType.INFO, "İndirilen driver: safesign64.exe");
                        downloadInstall(downloadLink, downloadFileName, 10300);
                    }
                }
            } else if (isInstalledPFilesX86("Java")) {
                if (EtugramContext.getCardType() == 1) {
                    // The 32-bit package is chosen for card type 1 here, because Java was found
                    // only in the x86 folder.
                    if (!isInstalledPFilesX86("Akia") && !isInstalledPFilesX86("AKIS")) {
                        downloadLink = "https://downloads.example/Portals/6/downloads/AK%C4%B0S-32-2.4.msi";
                        downloadFileName = "AKIS_Yonetici_x86.msi";
                        BaseUtil.printLog(LogType.INFO, "İndirilen driver: AKIS_Yonetici_x86.msi");
                        downloadInstall(downloadLink, downloadFileName, 10000);
                    }
                } else if (EtugramContext.getCardType() == 0) {
                    // The tool counts as present if its folder exists under either Program Files
                    // root. The same link as the native-Java branch is then downloaded, saved
                    // under a different file name.
                    if (!isInstalledPFilesX86("A.E.T. Europe B.V") && !isInstalledPFiles("A.E.T. Europe B.V")) {
                        downloadLink = "https://downloads.example/Portals/6/downloads/safesign64.exe";
                        downloadFileName = "safesign64.exe";
                        BaseUtil.printLog(LogType.INFO, "İndirilen driver: safesign64.exe");
                        downloadInstall(downloadLink, downloadFileName, 10300);
                    }
                }
            }
        } else {
            // On a 32-bit system only the single Program Files root is searched, for both Java and
            // the tools.
            if (isInstalledPFiles("Java")) {
                if (EtugramContext.getCardType() == 1) {
                    if (!isInstalledPFiles("AKIS\\AKiA")) {
                        downloadLink = "https://downloads.example/Portals/6/downloads/AK%C4%B0S-32-2.4.msi";
                        downloadFileName = "AKIS_Yonetici_x86.msi";
                        BaseUtil.printLog(LogType.INFO, "İndirilen driver: AKIS_Yonetici_x86.msi");
                        downloadInstall(downloadLink, downloadFileName, 10000);
                    }
                } else if (EtugramContext.getCardType() == 0) {
                    if (!isInstalledPFiles("A.E.T. Europe B.V")) {
                        downloadLink = "https://downloads.example/Portals/6/downloads/safesign32.exe";
                        downloadFileName = "safesign32.exe";
                        BaseUtil.printLog(LogType.INFO, "İndirilen driver: safesign32.exe");
                        downloadInstall(downloadLink, downloadFileName, 70000);
                    }
                }
            }
        }
    }

    /**
     * Checks macOS AKIS & Safesign installation
     */
    public void checkMacOSInstallation() {

        // Two tools are handled one after the other, each only if /Applications has no matching
        // entry; the card type is not consulted. Any exception ends the whole method and is
        // printed, so a failure in the first part skips the second.
        try {
            if (!isAppInstalledOnMAC("Akia")) {
                String packageName = "akia_macos_1_8_0.dmg";
                BaseUtil.printLog(LogType.INFO, "Akis is not installed on this Mac");

                String downloadLink = "https://downloads.example/Portals/6/downloads/akis/" + packageName;
                BaseUtil.printLog(LogType.INFO, "İndirilen driver: " + packageName);

                // The trailing slash matters: downloadFile joins folder and name by plain
                // concatenation.
                String destinationFolder = System.getProperty("user.home") + "/Downloads/";
                BaseUtil.printLog(LogType.INFO, "Downloading package into folder: " + destinationFolder);

                try {
                    downloadFile(downloadLink, destinationFolder, packageName);
                    BaseUtil.printLog(LogType.INFO, "AKIS Mac package downloaded successfully!");
                } catch (IOException e) {
                    // A failed download is only reported on stderr; mounting and installing below
                    // still run against whatever file is at that path.
                    System.err.println("Error downloading AKIS Mac package: " + e.getMessage());
                }

                String pkgFilePath = destinationFolder + packageName;
                String mountPoint = "/Volumes/Akia";

                BaseUtil.printLog(LogType.INFO, "Mounting AKIS DMG file");

                // A fixed -mountpoint puts the image at /Volumes/Akia, the path the installer
                // command below hard-codes.
                ProcessBuilder processBuilder = new ProcessBuilder("hdiutil", "attach", "-mountpoint", mountPoint, pkgFilePath);
                Process mountProcess = processBuilder.start();
                try {
                    mountProcess.waitFor();
                    BaseUtil.printLog(LogType.INFO, "AKIS DMG file successfully mounted");
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; a later blocking call such as the next waitFor
                    // can then throw InterruptedException, which lands in the outer catch.
                    Thread.currentThread().interrupt();
                }

                BaseUtil.printLog(LogType.INFO, "Installing AKIS application");

                // Runs the app bundle's launcher directly through bash; the backslashes escape the
                // spaces in the bundle name.
                ProcessBuilder scriptProcessBuilder = new ProcessBuilder("/bin/bash", "-c", "/Volumes/Akia/AKiS\\ Kart\\ İzleme\\ Aracı\\ Kurulum\\ programı.app/Contents/MacOS/JavaApplicationStub");
                Process scriptProcess = scriptProcessBuilder.start();

                int processExitCode = scriptProcess.waitFor();
                // Only a positive exit code counts as failure, and it ends the whole JVM with that
                // same code.
                if (processExitCode > 0) {
                    BaseUtil.printLog(LogType.INFO, "AKIS installation failed with error");
                    System.exit(processExitCode);
                }

                int exitCode = -1;
                int counter = 0;
                // Installation may finish after the launcher exits, so /Applications is rechecked
                // every 5 seconds. Example: counter reaches 21 after 20 sleeps, about 100 s, and
                // that pass shows a dialog and exits the JVM with status 0.
                while (exitCode != 0) {
                    if (isAppInstalledOnMAC("Akia")) {
                        exitCode = 0;
                    }
                    BaseUtil.printLog(LogType.INFO, "Checking AKIS installation on MAC");
                    counter++;
                    if (counter > 20) {
                        BaseUtil.printLog(LogType.INFO, "Error occurred during AKIS installation, please contact with your administrator");
                        JFrame f = new JFrame();
                        JOptionPane.showMessageDialog(f, "Error occurred during AKIS installation, please contact with your administrator");
                        System.exit(0);
                    }
                    Thread.sleep(5000);
                }

                if (exitCode == 0) {
                    System.out.println("Installation completed successfully.");
                } else {
                    System.out.println("Installation failed with exit code: " + exitCode);
                }
            }
            // Checked regardless of the first tool's outcome; here the lookup string includes the
            // .app suffix.
            if (!isAppInstalledOnMAC("tokenadmin.app")) {
                String packageName = "safesign_macos_3_8_0.dmg";
                BaseUtil.printLog(LogType.INFO, "SafeSign is not installed on this Mac");

                String downloadLink = "https://downloads.example/Portals/6/downloads/safesign/" + packageName;
                BaseUtil.printLog(LogType.INFO, "İndirilen driver: " + packageName);

                String destinationFolder = System.getProperty("user.home") + "/Downloads/";
                BaseUtil.printLog(LogType.INFO, "Downloading package into folder: " + destinationFolder);

                try {
                    downloadFile(downloadLink, destinationFolder, packageName);
                    BaseUtil.printLog(LogType.INFO, "SafeSign Mac package downloaded successfully!");
                } catch (IOException e) {
                    System.err.println("Error downloading SafeSign Mac package: " + e.getMessage());
                }

                String pkgFilePath = destinationFolder + packageName;
                // The fixed mount point is also what the open command below shows.
                String mountPoint = "/Volumes/tokenutility";

                BaseUtil.printLog(LogType.INFO, "Mounting SafeSign DMG file");

                ProcessBuilder processBuilder = new ProcessBuilder("hdiutil", "attach", "-mountpoint", mountPoint, pkgFilePath);
                Process mountProcess = processBuilder.start();
                try {
                    mountProcess.waitFor();
                    BaseUtil.printLog(LogType.INFO, "SafeSign DMG file successfully mounted");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                BaseUtil.printLog(LogType.INFO, "Installing SafeSign Tokenadmin application");

                // No installer is run for this tool. open only shows the mounted volume in Finder,
                // so the poll below waits for the user to copy the app into /Applications.
                String openCommand = "open " + mountPoint;

                ProcessBuilder openProcessBuilder = new ProcessBuilder("/bin/bash", "-c", openCommand);
                Process openProcess = openProcessBuilder.start();

                int processExitCode = openProcess.waitFor();

                if (processExitCode > 0) {
                    BaseUtil.printLog(LogType.INFO, "SafeSign installation failed with error");
                    System.exit(processExitCode);
                }

                int exitCode = -1;
                int counter = 0;
                // Same 5-second poll and cutoff on the 21st pass as for the first tool.
                while (exitCode != 0) {
                    if (isAppInstalledOnMAC("tokenadmin.app")) {
                        exitCode = 0;
                    }
                    BaseUtil.printLog(LogType.INFO, "Checking SafeSign installation on MAC");
                    counter++;
                    if (counter > 20) {
                        BaseUtil.printLog(LogType.INFO, "Error occurred during SafeSign installation, please contact with your administrator");
                        JFrame f = new JFrame();
                        JOptionPane.showMessageDialog(f, "Error occurred during SafeSign installation, please contact with your administrator");
                        System.exit(0);
                    }
                    Thread.sleep(5000);
                }

                if (exitCode == 0) {
                    System.out.println("Installation completed successfully.");
                } else {
                    System.out.println("Installation failed with exit code: " + exitCode);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Lists /Applications through an ls process and reads its standard output line by line.
     */
    private boolean isAppInstalledOnMAC(String appName) {
        try {
            Process process = Runtime.getRuntime().exec("ls /Applications");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Case-sensitive substring match on each entry, so "Akia" would also match an
                    // entry such as "Akia2.app".
                    if (line.contains(appName)) {
                        BaseUtil.printLog(LogType.INFO, appName + " is installed on MAC");
                        return true;
                    }
                }
            } finally {
                // The finally block also runs after the early return, so the ls process is waited
                // for before the method returns.
                process.waitFor();
            }
        } catch (Exception ex) {
            // Any failure, such as ls not starting, is printed and reported as not installed.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * destinationFolder must end with a separator, because the target is plain concatenation; an
     * existing file of that name is overwritten.
     */
    private static void downloadFile(String url, String destinationFolder, String packageName) throws IOException {
        URL downloadURL = new URL(url);
        try (ReadableByteChannel readableByteChannel = Channels.newChannel(downloadURL.openStream());
             FileOutputStream fileOutputStream = new FileOutputStream(destinationFolder + packageName)) {
            // Copies from position 0 with Long.MAX_VALUE as the count, so the blocking source is
            // read until the stream ends; both channels are closed by try-with-resources.
            fileOutputStream.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
        }
    }

    /**
     * Saves a URL's content into destinationFolder under the last path segment of the URL.
     */
    private static void downloadPkg(String pkgUrl, String destinationFolder) throws IOException {
        URL url = new URL(pkgUrl);
        // Takes the text after the last '/' of URL.getFile(), which includes any query string. For
        // example, ".../x.dmg" gives "x.dmg", and ".../x.dmg?v=1" gives "x.dmg?v=1".
        String fileName = url.getFile().substring(url.getFile().lastIndexOf('/') + 1);
        Path destinationPath = Paths.get(destinationFolder, fileName);

        try (InputStream in = new BufferedInputStream(url.openStream()); FileOutputStream out = new FileOutputStream(destinationPath.toFile())) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Copies in 8 KB chunks until read returns -1 at end of stream, writing only the bytes
            // actually read.
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * PKCS11 card check
     *
     * @throws EtugramCardException
     */
    public int checkCardStatus() throws EtugramCardException {
        // The architecture and OS must be stored before checkSystemInstall, because the install
        // checks read them from the context.
        EtugramContext.setMacArch(getOSInfo());
        BaseUtil.printLog(LogType.INFO, "Machine Arch: " + EtugramContext.getMacArch());
        EtugramContext.setJavaArch(String.valueOf(getJavaInfo()));
        BaseUtil.printLog(LogType.INFO, "Java Arch: " + EtugramContext.getJavaArch());

        EtugramContext.setMacID(BaseUtil.getMacAddress());
        BaseUtil.printLog(LogType.INFO, "MAC ID: " + EtugramContext.getMacID());

        String os = System.getProperty("os.name");
        BaseUtil.printLog(LogType.INFO, "Operating System: " + os);
        // Any OS name without "windows", Linux included, is recorded as "mac", and its full name
        // is kept as well.
        if (os.toLowerCase().contains("windows")) {
            EtugramContext.setOperatingSystem("windows");
        } else {
            EtugramContext.setOperatingSystem("mac");
            EtugramContext.setMacOS(os);
        }

        // Detection, tool checks and module initialisation run only while the card type is -1.
        // Once findCardTypes has set a type, later calls return ERR_OK without repeating this
        // work.
        if (EtugramContext.getCardType() == -1) {
            SecurityUtil.findCardTypes();

            // Card type 3 skips the tool check but still initialises the modules.
            if (EtugramContext.getCardType() != 3) {
                BaseUtil.printLog(LogType.INFO, "Checking system installation for card tools");
                checkSystemInstall();
            }

            return SecurityUtil.initSecurityModules();
        }

        return EtugramCardException.ERR_OK;
    }

    /**
     * get OS Info
     *
     * @return the OS data model, "amd64" when a 32-bit program files folder exists
     */
    public String getOSInfo() {
        String dataModel = System.getProperty("os.arch");
        BaseUtil.printLog(LogType.INFO, "OS Arch: " + dataModel);

        // That variable exists on 64-bit Windows even for a 32-bit JVM. Example: os.arch "x86"
        // becomes "amd64", sending checkWindowsInstallation to its 64-bit branch.
        if (System.getenv("ProgramFiles(x86)") != null) {
            dataModel = "amd64";
        }
        BaseUtil.printLog(LogType.INFO, "Operation System Data Model: " + dataModel);
        return dataModel;
    }

    /**
     * get Java Info
     *
     * @return the Java data model
     */
    public int getJavaInfo() {
        String dataModel = System.getProperty("sun.arch.data.model");
        BaseUtil.printLog(LogType.INFO, "Java Data Model: " + dataModel);
        // Example: "64" gives 64. If the property is absent, parseInt receives null and throws
        // NumberFormatException.
        return Integer.parseInt(dataModel);
    }

    /**
     * Check Installed from ProgramFiles
     */
    private boolean isInstalledPFiles(String installedName) {
        String progFiles = System.getenv("ProgramFiles");

        // A 32-bit process on 64-bit Windows sees the x86 folder here. Example: "C:\Program Files
        // (x86)" loses "(x86)", giving "C:\Program Files ", and trim then yields "C:\Program
        // Files".
        if (progFiles.contains("86")) {
            progFiles = progFiles.replace("(x86)", "");
            progFiles = progFiles.trim();
        }

        // Existence of the folder is the only test; nothing inside it is checked.
        File file = new File(progFiles + "//" + installedName);
        if (file.exists()) {
            BaseUtil.printLog(LogType.INFO, file.getAbsolutePath());
            return true;
        } else {
            BaseUtil.printLog(LogType.INFO, file.getAbsolutePath() + "  not found ");
        }
        return false;
    }

    /**
     * Check Installed from ProgramFiles (x86)
     */
    private boolean isInstalledPFilesX86(String installedName) {
        String progFiles = System.getenv("ProgramFiles(x86)");
        // Where ProgramFiles(x86) is unset, progFiles is null and the path starts with "null",
        // which normally does not exist, so the method returns false.
        File file = new File(progFiles + "//" + installedName);

        if (file.exists()) {
            BaseUtil.printLog(LogType.INFO, file.getAbsolutePath());
            return true;
        } else {
            BaseUtil.printLog(LogType.INFO, file.getAbsolutePath() + "  not found ");
        }
        return false;
    }
}

/*
 * Extracts every entry of the zip at zipPath into destDIR, keeping each entry's relative path.
 * Directory entries become folders, and file entries get their bytes copied from the archive
 * stream.
 */
package cz.syrevio.ghcloner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipFile {
    public static void unzipFile(String zipPath, String destDIR) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipPath));
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            File file = new File(destDIR, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                // Parent folders are created here too, because an archive may list a file without
                // a separate entry for its directory.
                file.getParentFile().mkdirs();
                FileOutputStream outputStream = new FileOutputStream(file);
                // transferTo stops at the end of the current entry, so each output file gets only
                // that entry's bytes.
                zipInputStream.transferTo(outputStream);
                outputStream.close();
            }
        }
        zipInputStream.close();
    }
}

package com.welridor.smartsense.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The archive is itself a File path, so File methods such as isFile() and getName() apply to it
 * directly.
 */
public class TarArchive extends File {
    private static final long serialVersionUID = 1L;

    /**
     * @param path path
     */
    public TarArchive(String path) {
        super(path);
    }


    /**
     * @param path path
     * @param name name
     */
    public TarArchive(File path, String name) {
        super(path, name);
    }

    /**
     * @param file file
     */
    public TarArchive(File file) {
        this(file.getAbsolutePath());
    }


    /**
     * Returns true if archive is a valid tar file.
     *
     * @return true if valid.
     */
    public boolean isValid() {
        TarArchiveInputStream tarInputStream = null;
        try {
            //when validating file we assume that is always compressed
            tarInputStream = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(this))));

            TarArchiveEntry entry = null;
            // Walking every header makes a truncated or corrupt stream throw, which reports false;
            // a plain uncompressed .tar also reports false because it has no gzip header.
            while ((entry = tarInputStream.getNextTarEntry()) != null) {
                assert entry != null;
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (tarInputStream != null) {
                try {
                    tarInputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Extracts this archive file to folder.
     *
     * @param outputDir Location to extract.
     * @return first directory extracted, or null if the archive has none.
     * @throws IOException if fails to extract content.
     */
    public File extract(File outputDir) throws IOException {
        if (!this.isFile()) {
            throw new IOException("Invalid file to extract  " + this.getAbsolutePath());
        }
        File topFolder = null;
        TarArchiveInputStream tarInputStream = null;
        try {
            // Only a name ending in .tar is read uncompressed; every other name is gunzipped.
            if (getName().endsWith(".tar")) {
                tarInputStream = new TarArchiveInputStream(
                        new BufferedInputStream(new FileInputStream(this)));
            } else {
                tarInputStream = new TarArchiveInputStream(
                        new GZIPInputStream(new BufferedInputStream(new FileInputStream(this))));
            }

            TarArchiveEntry entry = tarInputStream.getNextTarEntry();
            while (entry != null) {
                File file = new File(outputDir, entry.getName());
                // Canonical paths resolve ".." and links, so an entry such as "../x" that lands
                // outside outputDir aborts extraction; entries written before it stay on disk.
                if (!file.getCanonicalFile().toPath().startsWith(outputDir.getCanonicalFile().toPath()))
                    throw new IOException("Entry " + entry.getName() + " is outside of " + outputDir.getAbsolutePath());
                if (entry.isDirectory()) {
                    if (!file.exists())
                        file.mkdirs();
                    // Only the first directory entry in archive order is returned, even if a later
                    // one sits higher in the tree.
                    if (topFolder == null)
                        topFolder = file;
                } else {
                    // Each file is buffered whole in memory, sized from its header.
                    byte[] content = new byte[(int) entry.getSize()];
                    IOUtils.read(tarInputStream, content);
                    // Parent directories are created as needed, so a file entry needs no preceding
                    // directory entry.
                    FileUtils.copyInputStreamToFile(new ByteArrayInputStream(content), file);
                }
                entry = tarInputStream.getNextTarEntry();
            }
        } finally {
            if (tarInputStream != null)
                tarInputStream.close();
        }
        return topFolder;
    }

    /**
     * Archives base directory as tar.gz file.
     * If base directory doesn't exist, then nothing will be created.
     * This archive will have absolute path with it when it's extracted.
     *
     * @param baseDir directory to archive
     * @throws IOException if fails to create archive.
     */

    public void compress(File baseDir) throws IOException {
        TarArchiveOutputStream tarOutputStream = null;
        try {
            tarOutputStream = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream
                    (new FileOutputStream(this))));
            // Star mode stores numeric header fields too large for octal, such as sizes over 8
            // GiB; GNU mode stores names longer than 100 characters.
            tarOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
            tarOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

            // The output file is opened before this check, so a missing baseDir still yields an
            // archive with no entries.
            if (baseDir.exists())
                addFileToArchive(tarOutputStream, baseDir, "");

        } finally {
            if (tarOutputStream != null)
                tarOutputStream.close();
        }
    }

    /**
     * Archives base directory as tar.gz file.
     * If base directory doesn't exist, then nothing will be created.
     * This archive will have relative path with it when it's extracted.
     *
     * @param baseDir directory to archive
     * @throws IOException if fails to create archive.
     */

    public void relativeCompress(File baseDir) throws IOException {
        TarArchiveOutputStream tarOutputStream = null;
        try {
            tarOutputStream = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream
                    (new FileOutputStream(this))));
            tarOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
            tarOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

            if (baseDir.exists())
                addFileToArchive(tarOutputStream, baseDir, ".");

        } finally {
            if (tarOutputStream != null)
                tarOutputStream.close();
        }
    }

    /**
     * Names each entry dir + separator + name; a directory entry carries no content, so it is
     * closed before its children are written.
     */
    private void addFileToArchive(TarArchiveOutputStream tarOutputStream, File file, String dir) throws IOException {
        tarOutputStream.putArchiveEntry(new TarArchiveEntry(file, dir + File.separator + file.getName()));
        if (file.isFile()) {
            FileUtils.copyFile(file, tarOutputStream);
            tarOutputStream.closeArchiveEntry();
        } else if (file.isDirectory()) {
            tarOutputStream.closeArchiveEntry();
            // Children are added in listFiles() order, which is unspecified.
            for (File f : file.listFiles())
                addFileToArchive(tarOutputStream, f, dir + File.separator + file.getName());
        }
    }

    public static void main(String... args) throws IOException {
        String bundle = "/tmp/support-tool/test.tgz";
        bundle = "/Users/example-user/Downloads/a-111-c-222_smart_20007_2015-07-25_07-11-53.tar";
        TarArchive tar = new TarArchive(bundle);
        tar.extract(new File("/tmp/support-tool/"));
    }
}

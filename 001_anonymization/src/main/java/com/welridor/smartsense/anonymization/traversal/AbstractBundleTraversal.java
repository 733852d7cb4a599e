/*
 * Unpacks a tar bundle into a temporary folder and walks every extracted file and directory
 * breadth-first. Each entry goes to the subclass callbacks visitFile or visitDirectory, along with
 * its depth below the bundle root. Overridable start, end and failure hooks bracket the walk. The
 * temp folder is injected, set explicitly, or created on demand, and is deleted in full after each
 * traversal whether it succeeded or not.
 */
package com.welridor.smartsense.anonymization.traversal;

import com.google.common.io.Files;
import com.google.inject.Inject;
import com.welridor.smartsense.commons.util.TarArchive;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBundleTraversal implements BundleTraversal {

    private static final Logger logger = LoggerFactory.getLogger(AbstractBundleTraversal.class);

    /**
     * May stay null, in which case getTempFolder creates one.
     */
    @Inject
    private File tempFolder;

    public void traverse(File bundle) {

        // Directories and missing paths are rejected as well as null.
        if (bundle == null || !bundle.exists() || !bundle.isFile()) {
            throw new IllegalArgumentException("Invalid bundle");
        }

        File tempDir = getTempFolder();

        String bundleName = FilenameUtils.getBaseName(bundle.getName());
        // The root node starts at a directory named after the bundle's base name, but its path is
        // replaced by whatever extract returns.
        File bundleDir = new File(tempDir, bundleName);
        bundleDir.mkdirs();
        Node node = new Node(bundleDir, 0);

        try {
            TarArchive bundleArchive = new TarArchive(bundle);
            node.path = bundleArchive.extract(tempDir);
            handleStartTraverse(bundle, node.path);
            // The walk can replace the root node's path when visitDirectory returns a new
            // location, so handleEndTraverse receives the returned root.
            traverse(node);
            handleEndTraverse(bundle, node.path);
        } catch (IOException e) {
            logger.error("Failed to traverse bundle {}. {}", new Object[] { bundle, e.getMessage() }, e);
            // Only IOException reaches the failure hook; runtime exceptions from callbacks
            // propagate after the finally block has deleted the folder.
            handleTraverseFailure(bundle, e);
        } finally {
            // Removes the entire temp folder, not just this bundle's directory.
            FileUtils.deleteQuietly(tempDir);
        }
    }

    protected void handleStartTraverse(File inputBundle, File bundleDir) {
        logger.debug("Starting traverse of bundle {}.", inputBundle.getName());
    }

    protected void handleEndTraverse(File inputBundle, File bundleDir) {
        logger.debug("Ending traverse of bundle {}.", inputBundle.getName());
    }

    protected void handleTraverseFailure(File inputBundle, Throwable failure) {
        logger.error("Traverse of bundle failed for " + inputBundle.getName(), failure);
    }

    protected File getTempFolder() {
        if (tempFolder == null) {
            tempFolder = Files.createTempDir();
        }
        // Recreates the folder, which an earlier traverse may have deleted.
        tempFolder.mkdirs();
        return tempFolder;
    }

    protected void setTempFolder(String folder) {
        tempFolder = new File(folder);
    }

    protected void setTempFolder(File folder) {
        tempFolder = folder;
    }

    /**
     * The FIFO queue gives breadth-first order, so all entries at depth n are visited before depth
     * n+1. Children are listed from the path visitDirectory returns, so a moved or renamed
     * directory still has its contents walked. Entries that are neither a file nor a directory are
     * skipped.
     */
    private void traverse(Node inputNode) {

        LinkedList<Node> fileList = new LinkedList<Node>();
        Node node = inputNode;
        fileList.add(node);

        while (!fileList.isEmpty()) {
            node = fileList.remove();
            if (node.isFile()) {
                node.path = visitFile(node.path, node.depth);
            } else if (node.isDirectory()) {
                node.path = visitDirectory(node.path, node.depth);
                String[] entries = node.list();
                // list returns null when the path cannot be read as a directory.
                if (entries != null) {
                    for (String entry : entries) {
                        Node subNode = new Node(new File(node.path, entry), node.depth + 1);
                        fileList.add(subNode);
                    }
                }
            }
        }
    }

    /**
     * The path is mutable so that visit callbacks can substitute a new location.
     */
    class Node {
        private File path;
        private final int depth;

        Node(File path, int depth) {
            this.path = path;
            this.depth = depth;
        }

        public boolean isFile() {
            return path.isFile();
        }

        public boolean isDirectory() {
            return path.isDirectory();
        }

        public String[] list() {
            return path.list();
        }
    }

}

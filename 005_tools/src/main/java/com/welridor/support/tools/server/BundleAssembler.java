/*
 * Assembles a bundle tar archive from uploaded fragment files. A caller builds it with a temp
 * folder, Metadata and an optional Anonymizer, adds BundleItems, may set the merge and keep flags,
 * then calls process. process extracts any existing archive into the temp folder and places each
 * fragment into a directory named after the bundle, either moving, copying or extracting it. It
 * then writes metadata.json, productinfo.json and encryption keys under meta, compresses the
 * directory to the archive path, and deletes the temp folder in every case. Four protected no-op
 * hooks let subclasses act between these steps, and the nested classes are serialised with Gson
 * into metadata.json.
 */
package com.welridor.support.tools.server;

import com.google.gson.annotations.SerializedName;
import com.welridor.smartsense.anonymization.Anonymizer;
import com.welridor.smartsense.commons.util.TarArchive;
import com.welridor.support.tools.server.keygen.EncryptionKeyPairManager;
import com.welridor.support.tools.server.state.Agent;
import com.welridor.support.tools.server.state.ApplicationInfo;
import com.welridor.support.tools.server.state.CaptureInfo;
import com.welridor.support.tools.server.state.ContextInfo;
import com.welridor.support.tools.server.state.Diagnostics;
import com.welridor.support.tools.server.util.GsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Transient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleAssembler {
    private static Logger logger = LoggerFactory.getLogger(BundleAssembler.class);

    /**
     * Working area that process deletes completely when it finishes, on success or failure, so
     * nothing that must survive may live here.
     */
    private final File tempFolder;
    private final Metadata metadata;
    /**
     * When true, each fragment is treated as a .tgz and unpacked into the bundle directory; when
     * false, the file itself is placed there.
     */
    private boolean mergeBundles = false;
    private boolean keepUploadedFile = false;
    /**
     * BundleItem does not override equals or hashCode, so two items with the same id stay
     * distinct, and iteration order is unspecified.
     */
    private Set<BundleItem> fragments = new HashSet<>();
    /**
     * May be null, in which case metadata is written without anonymization.
     */
    private final Anonymizer anonymizer;

    public BundleAssembler(File tempFolder, Metadata metadata, Anonymizer anonymizer) {
        this.metadata = metadata;
        // Metadata is assigned before this check, but a null folder still fails construction.
        if (tempFolder == null) {
            throw new IllegalArgumentException("Invalid temporary folder.");
        }
        this.tempFolder = tempFolder;
        this.anonymizer = anonymizer;
    }

    public void addItem(BundleItem item) {
        fragments.add(item);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * Returns the same fragment set with every item marked COMPLETE; any failure at any step is
     * wrapped in a BundleException.
     */
    public Set<BundleItem> process() throws BundleException {
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();
        // The bundle directory name drops the archive's last extension; for a bundle file
        // "abc.tgz" this is tempFolder/abc.
        File bundleDir = new File(tempFolder, metadata.bundleName);
        bundleDir.mkdirs();
        TarArchive bundle = new TarArchive(metadata.getBundle());
        File itemPath;
        try {
            // Extraction targets tempFolder, not bundleDir, so earlier content lands in bundleDir
            // only if the archive's top-level directory carries the bundle name.
            if (bundle.exists()) {
                bundle.extract(tempFolder);
            }
            onProcessAfterExpandBundle(bundleDir);
            for (BundleItem item : fragments) {
                onProcessBeforeProcessingBundleItem(item);
                if (mergeBundles) {
                    TarArchive agentBundle = new TarArchive(item.getPath());
                    // A fragment path that is missing or not a .tgz is skipped silently, yet it is
                    // still marked COMPLETE below.
                    if (agentBundle.exists() && agentBundle.getAbsolutePath().endsWith(".tgz")) {
                        agentBundle.extract(bundleDir);
                    }
                } else {
                    itemPath = new File(item.getPath());
                    File destFile = new File(bundleDir, itemPath.getName());
                    // Copying leaves the uploaded file in place. The move below needs the delete
                    // first, because commons-io refuses to move onto an existing file.
                    if (keepUploadedFile) {
                        FileUtils.copyFile(itemPath, destFile);
                    } else {
                        if (destFile.exists()) {
                            FileUtils.deleteQuietly(destFile);
                        }
                        // The true argument creates bundleDir if it does not exist yet.
                        FileUtils.moveFileToDirectory(itemPath, bundleDir, true);
                    }
                }
                // The status is set only after the item is placed, so an exception leaves this and
                // later items without a status.
                item.setStatus(Agent.RequestStatus.COMPLETE);
                onProcessAfterProcessingBundleItem(item);
            }
            // Metadata is written after all fragments, and saveMetadata first removes the whole
            // meta directory, discarding any meta content that came from the old archive or from
            // fragments.
            File metadataDir = new File(bundleDir, Metadata.META_DIR);
            saveMetadata(metadataDir);
            saveProductInfo(metadataDir);
            EncryptionKeyPairManager keyPairManager = new EncryptionKeyPairManager();
            // The key pair is written under meta/keys and is derived from the server version and
            // the metadata key.
            keyPairManager.setupEncryptionKeyPair(
                    new File(metadataDir, "keys"),
                    metadata.getServerVersion(),
                    metadata.getKey());
            onProcessBeforeCompressBundle(bundleDir);
            // Creates the archive's parent directories, since the output path may not exist on a
            // first build.
            bundle.getParentFile().mkdirs();
            bundle.compress(bundleDir);
        } catch (Throwable e) {
            throw new BundleException(e);
        } finally {
            // Removes bundleDir and everything extracted; only the compressed archive survives,
            // provided its path lies outside tempFolder.
            FileUtils.deleteQuietly(tempFolder);
            stopwatch.stop();
            logger.debug("Assembler took {} ms to process {} fragment(s).", stopwatch.getTime(), fragments.size());
        }
        return fragments;
    }

    /**
     * Hooks are empty by default; a BundleException thrown from any hook aborts process and is
     * wrapped again.
     */
    protected void onProcessAfterExpandBundle(File bundleDir) throws BundleException {
    }

    protected void onProcessBeforeCompressBundle(File bundleDir) throws BundleException {
    }

    protected void onProcessBeforeProcessingBundleItem(BundleItem item) throws BundleException {
    }

    protected void onProcessAfterProcessingBundleItem(BundleItem item) throws BundleException {
    }

    /**
     * The meta directory is deleted, metadata.json is written, and then the anonymizer runs over
     * the entire directory.
     */
    private void saveMetadata(File metadataDir) throws IOException {
        FileUtils.deleteDirectory(metadataDir);
        String json = GsonUtil.toJson(metadata);
        FileUtils.write(new File(metadataDir, "metadata.json"), json);
        if (anonymizer != null) {
            try {
                anonymizer.anonymize(metadataDir);
            } catch (Exception e) {
                logger.error("Failed to anonymize metadata. Reason: {}", e.getMessage());
                // An anonymization failure becomes an IOException, which process wraps in a
                // BundleException.
                throw new IOException("Failed to anonymize metadata.", e);
            }
        }
    }

    /**
     * Copies the host's productinfo.json into meta only when meta lacks one and the source file
     * exists; both cases otherwise return quietly.
     */
    private void saveProductInfo(File metadataDir) throws IOException {
        File productInfo = new File(metadataDir, "productinfo.json");
        if (productInfo.exists()) {
            logger.trace("File {} already exists in the bundle {}.", productInfo, metadata.bundleName);
            return;
        }
        File sourceFile = new File("/etc/hst/conf/productinfo.json");
        if (!sourceFile.exists()) {
            logger.debug("File {} does not exists, skip copying of this file in the bundle {}" +
                    "", sourceFile, metadata.bundleName);
            return;
        }
        logger.debug("Adding file {} to the bundle {}.", sourceFile, metadata.bundleName);
        FileUtils.copyFile(sourceFile, productInfo);
    }

    public boolean isMergeBundles() {
        return mergeBundles;
    }

    public void setMergeBundles(boolean mergeBundles) {
        this.mergeBundles = mergeBundles;
    }

    public boolean isKeepUploadedFile() {
        return keepUploadedFile;
    }

    public void setKeepUploadedFile(boolean keepUploadedFile) {
        this.keepUploadedFile = keepUploadedFile;
    }

    /**
     * A fragment to assemble: id and path are fixed at creation, and only the assembler sets its
     * status.
     */
    static class BundleItem {
        private final String id;
        private final String path;
        private Agent.RequestStatus status;

        public BundleItem(String id, String path) {
            this.id = id;
            this.path = path;
        }

        public String getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        void setStatus(Agent.RequestStatus status) {
            this.status = status;
        }

        public Agent.RequestStatus getStatus() {
            return status;
        }
    }

    /**
     * Gson writes the fields under their SerializedName keys. The bundle file and the agents set
     * are transient, so they are excluded; only the AgentsInfo counts appear under "agents".
     */
    static class Metadata {
        static final String META_DIR = "meta";

        private final transient File bundle;
        @SerializedName("key")
        private final String key;
        @SerializedName("customerInfo")
        private Customer customer;
        @Transient
        private transient Set<String> agents;
        @SerializedName("bundleDate")
        private final Date bundleDate;
        @SerializedName("bundleName")
        private final String bundleName;
        @SerializedName("clusterName")
        private final String clusterName;
        @SerializedName("smartsenseVersion")
        private final String serverVersion;
        @SerializedName("bundleVersion")
        private final String bundleVersion;
        @SerializedName("timezone")
        private final String timezone;

        @SerializedName("captureInfo")
        private CaptureData captureData;
        @SerializedName("agents")
        private AgentsInfo agentsInfo;

        public Metadata(File bundle, String key, String serverVersion, String bundleVersion, String clusterName, Date bundleDate) {
            this.bundle = bundle;
            this.key = key;
            this.serverVersion = serverVersion;
            this.bundleVersion = bundleVersion;
            this.bundleDate = bundleDate;
            this.clusterName = clusterName;
            String name = bundle.getName();
            int pos = name.lastIndexOf(".");
            // Only the last extension is removed: "b.tar.gz" gives "b.tar", and a name with no dot
            // is kept whole.
            bundleName = pos != -1 ? name.substring(0, pos) : name;

            agentsInfo = new AgentsInfo();
            // The server time zone is captured once, when the metadata object is constructed.
            timezone = new ContextInfo(null, null, null, 0, null).getServerTimeZone();
        }

        public Customer getCustomer() {
            return customer;
        }

        public void setCustomer(Customer customer) {
            this.customer = customer;
        }

        public AgentsInfo getAgentsInfo() {
            return agentsInfo;
        }

        public void setAgentsInfo(AgentsInfo agentsInfo) {
            this.agentsInfo = agentsInfo;
        }

        public CaptureData getCaptureData() {
            return captureData;
        }

        public void setCaptureData(CaptureData captureData) {
            this.captureData = captureData;
        }

        public Set<String> getAgents() {
            return agents;
        }

        public void setAgents(Set<String> agents) {
            this.agents = agents;
        }

        /**
         * Creates the set lazily, so getAgents returns null until the first agent is added or
         * setAgents is called.
         */
        public void addAgent(String agent) {
            if (agents == null) {
                agents = new HashSet<>();
            }
            agents.add(agent);
        }

        public File getBundle() {
            return bundle;
        }

        public String getClusterName() {
            return clusterName;
        }

        public String getKey() {
            return key;
        }

        public String getServerVersion() {
            return serverVersion;
        }

        /**
         * Resolves to the same meta directory that process writes to.
         */
        public File getMetaDir(File bundleDir) {
            return new File(bundleDir, META_DIR);
        }
    }

    static class Customer {
        @SerializedName("accountName")
        private final String accountName;
        @SerializedName("notificationEmail")
        private final String notificationEmail;
        @SerializedName("smartsenseId")
        private final String smartsenseId;
        @SerializedName("flexSubscriptionId")
        private final String flexSubscriptionId;

        public Customer(String smartsenseId, String accountName, String notificationEmail, String flexSubscriptionId) {
            this.smartsenseId = smartsenseId;
            this.accountName = accountName;
            this.notificationEmail = notificationEmail;
            this.flexSubscriptionId = flexSubscriptionId;
        }
    }

    /**
     * Node counts serialised as initiated, completed and registered; nothing here keeps them
     * consistent with one another.
     */
    static class AgentsInfo {
        @SerializedName("initiated")
        private int nodesInitiated;
        @SerializedName("completed")
        private int nodesCompleted;
        @SerializedName("registered")
        private int nodesRegistered;

        public int getNodesInitiated() {
            return nodesInitiated;
        }

        public void setNodesInitiated(int nodesInitiated) {
            this.nodesInitiated = nodesInitiated;
        }

        public int getNodesCompleted() {
            return nodesCompleted;
        }

        public void setNodesCompleted(int nodesCompleted) {
            this.nodesCompleted = nodesCompleted;
        }

        public int getNodesRegistered() {
            return nodesRegistered;
        }

        public void setNodesRegistered(int nodesRegistered) {
            this.nodesRegistered = nodesRegistered;
        }
    }

    static class CaptureData extends CaptureInfo {
        @SerializedName("diagnostics")
        private Diagnostics diagnostics;
        @SerializedName("application")
        private ApplicationInfo application;

        /**
         * services is a comma-separated list that is stored as a set.
         */
        public CaptureData(String services, String caseNumber) {
            setServices(convertServices(services));
            setCaseNumber(caseNumber);
        }

        public Diagnostics getDiagnostics() {
            return diagnostics;
        }

        public void setDiagnostics(Diagnostics diagnostics) {
            this.diagnostics = diagnostics;
        }

        public ApplicationInfo getApplication() {
            return application;
        }

        public void setApplication(ApplicationInfo application) {
            this.application = application;
        }

        private Set<String> convertServices(String services) {
            // StringUtils.split returns null for null input and skips empty tokens, so
            // "hdfs,,yarn" gives {hdfs, yarn}, while null or "" gives an immutable empty set.
            String[] arr = StringUtils.split(services, ",");
            if (arr == null || arr.length == 0) {
                return Collections.emptySet();
            }
            return new HashSet<>(Arrays.asList(arr));
        }
    }
}

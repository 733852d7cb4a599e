/*
 * Uploads files and streams to a remote SFTP server through Commons VFS2 and checks that the
 * server is reachable. Each public method builds fresh FileSystemOptions with password-based JSch
 * user info, a host key policy and a timeout. It then creates its own StandardFileSystemManager,
 * resolves a URI built from the static Configuration, and closes the manager in a finally block.
 * FileSystemException and IOException are logged and rethrown wrapped in GatewayException.
 */
package com.welridor.smartsense.gateway.transfer.provider;

import com.google.inject.Inject;
import com.welridor.smartsense.gateway.GatewayException;
import com.welridor.smartsense.gateway.server.Configuration;
import com.welridor.smartsense.gateway.transfer.ATransferProvider;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

/**
 * Implementation of {@link ATransferProvider} using Apache common VFS2
 *
 */
public class SFTPProvider extends ATransferProvider {

    private static final Log logger = LogFactory.getLog(SFTPProvider.class);

    /**
     * Static, so one Configuration serves every instance, including those the factory creates with
     * new; getUserInfo and both URI builders read it, so it must be set before any transfer method
     * runs.
     */
    @Inject
    private static Configuration config;

    /**
     * Sets the shared Configuration directly, which changes it for all instances at once.
     */
    public static void inject(Configuration configuration) {
        config = configuration;
    }

    @Override
    public boolean uploadFile(String filePath) throws GatewayException {
        File bundleFile = new File(filePath);
        // Fails before any connection is opened when the local path does not exist.
        if (!bundleFile.exists()) {
            throw new GatewayException("Bundle file not found:" + filePath);
        }
        FileSystemOptions opts = new FileSystemOptions();
        StandardFileSystemManager manager = new StandardFileSystemManager();
        try {
            SftpFileSystemConfigBuilder.getInstance().setUserInfo(opts, getUserInfo());
            // With "ask", JSch consults promptYesNo for an unknown or changed host key;
            // getUserInfo answers false, so such hosts are refused.
            SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "ask");
            // Uses a fixed 100000 timeout here, not the configured SFTP timeout that the other two
            // methods use.
            SftpFileSystemConfigBuilder.getInstance().setTimeout(opts, 100000);
            String sftpURI = generateSftpUri(bundleFile.getName());
            logger.info(sftpURI);
            manager.init();
            FileObject localBundle = manager.resolveFile(bundleFile.getAbsolutePath());
            FileObject remoteBundle = manager.resolveFile(sftpURI, opts);
            //The select self only copies the single file itself
            remoteBundle.copyFrom(localBundle, Selectors.SELECT_SELF);
            logger.info("File uploaded successfully:" + localBundle);
            // After the copy the remote file is moved to the same name plus "_renamed", e.g.
            // in/bundle.zip becomes in/bundle.zip_renamed; true is returned only after both steps
            // succeed.
            FileObject renamedRemoteBundle = manager.resolveFile(sftpURI + "_renamed", opts);
            remoteBundle.moveTo(renamedRemoteBundle);
            return true;
        } catch (FileSystemException e) {
            logger.error(e);
            throw new GatewayException(e);
        } finally {
            manager.close();
        }
    }

    @Override
    public boolean uploadFromStream(InputStream inputStream, String fileName) throws GatewayException {

        StandardFileSystemManager manager = new StandardFileSystemManager();
        // Declared outside the try so the finally block can close it even when setup fails before
        // it is opened.
        OutputStream outputStream = null;
        FileSystemOptions opts = new FileSystemOptions();
        try {
            SftpFileSystemConfigBuilder.getInstance().setUserInfo(opts, getUserInfo());
            SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "ask");
            SftpFileSystemConfigBuilder.getInstance().setTimeout(opts, config.getSmartSenseSftpTimeout());
            String sftpURI = generateSftpUri(fileName);
            logger.info("SFTP URI for file upload : " + sftpURI);
            manager.init();
            FileObject remoteBundle = manager.resolveFile(sftpURI, opts);
            outputStream = remoteBundle.getContent().getOutputStream();

            // Data is copied in chunks of the configured buffer size, which must be positive for
            // the loop to make progress.
            int bufSize = config.getDataTransferBufferSize();
            byte[] buffer = new byte[bufSize];
            int len = inputStream.read(buffer);
            while (len != -1) {
                outputStream.write(buffer, 0, len);
                len = inputStream.read(buffer);
            }
            outputStream.flush();
            outputStream.close();
            logger.info("File uploaded successfully to sftp server:" + fileName);
            return true;
        } catch (FileSystemException e) {
            logger.error("Exception occured during SFTP : ", e);
            throw new GatewayException(e);
        } catch (IOException e) {
            logger.error("Exception occured during SFTP : ", e);
            throw new GatewayException(e);
        } finally {
            // The caller's input stream is closed here on success and on failure, so it cannot be
            // reused afterwards.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
            manager.close();
        }
    }

    @Override
    public boolean verifyConnectivity() throws GatewayException {
        StandardFileSystemManager manager = new StandardFileSystemManager();
        FileSystemOptions opts = new FileSystemOptions();
        boolean isConnected = false;
        try {
            SftpFileSystemConfigBuilder.getInstance().setUserInfo(opts, getUserInfo());
            SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "ask");
            SftpFileSystemConfigBuilder.getInstance().setTimeout(opts, config.getSmartSenseSftpTimeout());
            String sftpURI = generateBaseSftpUri();
            logger.info("SFTP URI for connectivity test : " + sftpURI);
            manager.init();
            // Resolves the server root rather than the upload directory, so this checks login and
            // the root's readability, not the remote directory.
            FileObject remoteRoot = manager.resolveFile(sftpURI, opts);
            isConnected = remoteRoot.isReadable();
            logger.info("Connected to sftp Server Successfully");
        } catch (FileSystemException e) {
            logger.error("Exception occured while checking SFTP connectivity");
            throw new GatewayException(e);
        } finally {
            manager.close();
        }
        // False is returned when resolving succeeded but the root is not readable; connection
        // failures surface as GatewayException instead.
        return isConnected;
    }

    private UserInfo getUserInfo() {
        // The password is read from Configuration when the UserInfo is built, so each connection
        // uses the value current at that moment.
        final String password = config.getSmartSenseSftpPassword();
        return new UserInfo() {
            @Override
            public String getPassphrase() {
                return null;
            }

            @Override
            public String getPassword() {
                return password;
            }

            // Returning true tells JSch to go on and use getPassword for password authentication.
            @Override
            public boolean promptPassword(String message) {
                return true;
            }

            @Override
            public boolean promptPassphrase(String message) {
                return true;
            }

            @Override
            public boolean promptYesNo(String message) {
                return false;
            }

            @Override
            public void showMessage(String message) {

            }
        };
    }

    private String generateSftpUri(String fileName) {
        String userName = config.getSmartSenseSftpUsername();
        String server = config.getSmartSenseSftpServerHost();
        int port = config.getSmartSenseSftpServerPort();
        String remoteDir = config.getSmartSenseSftpRemotedir();
        return "sftp://" + userName + "@" + server + ":" + port + "/" + remoteDir + fileName;
    }

    /**
     * Same server part as generateSftpUri but ending at "/"; only verifyConnectivity uses it.
     */
    private String generateBaseSftpUri() {
        String userName = config.getSmartSenseSftpUsername();
        String server = config.getSmartSenseSftpServerHost();
        int port = config.getSmartSenseSftpServerPort();
        return "sftp://" + userName + "@" + server + ":" + port + "/";
    }


}

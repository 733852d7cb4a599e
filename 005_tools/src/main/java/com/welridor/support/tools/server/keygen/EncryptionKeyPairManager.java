/*
 * Generates a bundle's encryption key pair into a directory and moves the private key out of that
 * directory into the bundle's stored record. It later decrypts bundle content with that stored
 * private key. Both operations go through the static BundleHelper, which must be set by injection
 * or by inject() before either method is called.
 */
package com.welridor.support.tools.server.keygen;

import com.google.common.io.Files;
import com.google.inject.Inject;
import com.welridor.smartsense.anonymization.AnonymizerFactory;
import com.welridor.smartsense.anonymization.Configuration;
import com.welridor.smartsense.anonymization.crypto.FileDecryptor;
import com.welridor.smartsense.common.keygen.KeyGenerationException;
import com.welridor.smartsense.common.keygen.KeyGenerator;
import com.welridor.smartsense.common.keygen.KeygenFactory;
import com.welridor.smartsense.common.keygen.PrivateKeyGenerator;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.state.BundleInfo;
import com.welridor.support.tools.server.util.BundleHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EncryptionKeyPairManager {

    /**
     * Static field, so every instance of this class shares one helper.
     */
    @Inject
    static BundleHelper bundleHelper;

    public static void inject(BundleHelper helper) {
        bundleHelper = helper;
    }

    private static final Logger logger = Logger.getLogger(EncryptionKeyPairManager.class);

    /**
     * The existence of outputDir is the only test for earlier generation: if the directory is
     * present, nothing is generated, even when it is empty. The key argument identifies the bundle
     * whose private key is updated.
     */
    public void setupEncryptionKeyPair(File outputDir, String version, String key) throws KeyGenerationException {
        KeygenFactory keygenFactory = KeygenFactory.getInstance();
        KeyGenerator keyGenerator = null;

        try {
            if (outputDir.exists()) {
                // encryption key pair already generated
                logger.info("keys directory already created. Not re-generating keys.");
                return;
            }
            logger.info("Generating key pair...");
            // The factory chooses the generator implementation from the version string.
            keyGenerator = keygenFactory.getEncryptionKeypairGenerator(version);
            logger.trace("KeyGenerator type :" + keyGenerator.getClass().getName());
            keyGenerator.generateEncryptionKeyPair(outputDir.getAbsolutePath());
            logger.info("Key pair generated");
            // The private key is read as UTF-8 text and saved through the helper before the file
            // is deleted, so only the public half stays in outputDir. If saving throws, the file
            // is left in place.
            File privateKey = new File(outputDir, PrivateKeyGenerator.PRIVATE_KEY_FILE_NAME);
            bundleHelper.updateBundlePrivateKey(key,
                    FileUtils.readFileToString(privateKey, "UTF-8"));
            // delete the private key file from the bundle
            privateKey.delete();
            logger.debug("Private key updated in database and removed from bundle.");
        } catch (InstantiationException e) {
            logger.error("Error occurred while generating encryption key pair:", e);
            throw new KeyGenerationException(e);
        } catch (IllegalAccessException e) {
            logger.error("Error occurred while generating encryption key pair:", e);
            throw new KeyGenerationException(e);
        } catch (ClassNotFoundException e) {
            logger.error("Error occurred while generating encryption key pair:", e);
            throw new KeyGenerationException(e);
        } catch (FileNotFoundException e) {
            logger.error("Error occurred while generating encryption key pair:", e);
            throw new KeyGenerationException(e);
        } catch (SystemException e) {
            logger.error("Error occurred while generating encryption key pair:", e);
            throw new KeyGenerationException(e);
        } catch (IOException e) {
            logger.error("Error occurred while generating encryption key pair:", e);
            throw new KeyGenerationException(e);
        }
    }

    /**
     * Decrypts input into decryptedOutput with the private key stored for bundleId. A null input
     * or blank bundleId raises SystemException, and a bundle with no stored private key raises
     * KeyGenerationException before any file is written.
     */
    public void decrypt(InputStream input, OutputStream decryptedOutput, String bundleId)
            throws SystemException, KeyGenerationException, IOException {
        File keyTmpDir = null;
        try {
            if (input != null && !StringUtils.isBlank(bundleId)) {
                BundleInfo bundleInfo = bundleHelper.getBundleInfo(bundleId, true);
                String privateKey = bundleInfo.getPrivateKey();
                if (StringUtils.isEmpty(privateKey)) {
                    throw new KeyGenerationException(
                            "Private key used for decryption is not available for bundle: " + bundleId);
                }
                // The decryptor takes the key as a file path, so the stored key is written into a
                // fresh temporary directory for the duration of the call.
                keyTmpDir = Files.createTempDir();
                File privateKeyTmp = new File(keyTmpDir + File.separator + "privateKey");
                FileUtils.writeStringToFile(privateKeyTmp, privateKey, "UTF-8");
                // Create Configuration from supplied keys
                Configuration config = new Configuration(new Properties());
                config.updateRSAKeyPath(false, privateKeyTmp.getAbsolutePath());
                AnonymizerFactory factory = new AnonymizerFactory(config);
                FileDecryptor decryptor = factory.getFileDecryptor();
                decryptor.decrypt(input, decryptedOutput, null);
            } else {
                throw new SystemException("Input content or bundle Id for encryption is empty.");
            }
        } finally {
            // Runs on both success and failure. deleteQuietly ignores a null directory, which
            // happens when the method exits before creating one.
            FileUtils.deleteQuietly(keyTmpDir);
        }
    }
}

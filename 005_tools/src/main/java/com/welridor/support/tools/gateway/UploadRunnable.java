/*
 * Uploads one bundle to the gateway and encrypts it on the fly: a helper thread encrypts the
 * bundle file into a pipe while the calling thread streams the other end of the pipe to the
 * gateway client and records progress on the bundle. The catch blocks in uploadBundle sort the
 * failures. An interruption becomes InterruptedException, which is the cancel path, and an SSL
 * handshake failure may wipe the client keys and retry once. A gateway validation failure is
 * final, and any other error is retried with growing waits by re-entering uploadBundle through
 * retryUploadBundle. run reports success or failure on the bundle and always evicts the bundle id
 * from the shared UploadRunnableManager, whose static reference must first be set through inject.
 */
package com.welridor.support.tools.gateway;

import com.google.gson.Gson;
import com.welridor.smartsense.anonymization.AnonymizerFactory;
import com.welridor.smartsense.anonymization.crypto.FileEncryptor;
import com.welridor.smartsense.gateway.GatewayResponse;
import com.welridor.smartsense.gateway.client.GatewayClient;
import com.welridor.smartsense.gateway.client.GatewayClientException;
import com.welridor.smartsense.gateway.client.GatewayClientFactory;
import com.welridor.smartsense.gateway.client.GatewayEmbeddedClient;
import com.welridor.smartsense.gateway.client.progress.UploadProgressHttpEntityWrapper;
import com.welridor.smartsense.gateway.server.GatewayValidationException;
import com.welridor.support.tools.server.Bundle;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.EntityNotFoundException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.state.BundleInfo;
import com.welridor.support.tools.server.util.BundleHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadRunnable implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(UploadRunnable.class);
    private BundleHelper bundleHelper;
    private Configuration config;
    private String bundleId;
    /**
     * Allows one SSL-triggered key reset and retry per runnable. The flag is cleared before that
     * retry, so a second handshake failure ends the upload.
     */
    private boolean retryUploadFlag = true;
    /**
     * Counts non-SSL retries across the recursive uploadBundle calls, so it limits the total
     * number of retries instead of resetting on each attempt.
     */
    private int retryAttempt = 0;
    private static UploadRunnableManager uploadRunnableManager;

    public UploadRunnable(final BundleHelper helper, final Configuration conf, final String uploadBundleId) {
        this.bundleHelper = helper;
        this.config = conf;
        this.bundleId = uploadBundleId;
    }

    public static void inject(UploadRunnableManager uploadManager) {
        uploadRunnableManager = uploadManager;
    }


    /**
     * Upload the bundle to host where gateway installed.
     */
    private void uploadBundle(String bundleId) throws SystemException, InterruptedException {
        String bundlePath = getBundlePath(bundleId);

        // The gateway client factory is re-initialised from all application properties on every
        // attempt, including retries after the keys directory was cleared.
        com.welridor.smartsense.gateway.client.Configuration configuration =
                new com.welridor.smartsense.gateway.client.Configuration(
                        config.getAllProperties());
        GatewayClientFactory.getInstance().init(configuration);
        GatewayClient gatewayClient = GatewayClientFactory.getInstance().getGatewayClient();

        logger.debug("Gateway Client type for upload bundle : " + bundleId + " is :" + gatewayClient.getClass());
        if (gatewayClient instanceof GatewayEmbeddedClient) {
            logger.debug("Standalone Gateway Server host is not configured.");
        } 
        PipedInputStream encryptedInputStream = null;
        try {
            final InputStream bundleInputStream = new FileInputStream(new File(bundlePath));
            // The buffer size limits how far encryption can run ahead of the upload, because the
            // writer blocks while the pipe is full.
            encryptedInputStream = new PipedInputStream(config.getDataTransferBufferSize());
            final PipedOutputStream encryptedOutputStream = new PipedOutputStream(encryptedInputStream);
            final String publicKeyPath = config.getProperty("security.encryption.public.key");
            // Carries a runtime failure from the encryption thread to the reading side, which
            // cannot otherwise see an exception thrown on another thread.
            final AtomicReference<RuntimeException> encryptionFailure = new AtomicReference<RuntimeException>();

            // Encrypt the bundle on a separate thread, feeding the upload through the pipe
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        Properties properties = new Properties();
                        properties.setProperty("security.encryption.public.key", publicKeyPath);
                        com.welridor.smartsense.anonymization.Configuration encryptionConfig =
                                new com.welridor.smartsense.anonymization.Configuration(properties);
                        AnonymizerFactory factory = new AnonymizerFactory(encryptionConfig);
                        FileEncryptor encryptor = factory.getFileEncryptor();
                        encryptor.encrypt(bundleInputStream, encryptedOutputStream);
                    } catch (RuntimeException e) {
                        encryptionFailure.set(e);
                        throw e;
                    } finally {
                        // The write end is closed in every case so that the upload reads end of
                        // stream instead of waiting on a pipe that no longer receives data.
                        IOUtils.closeQuietly(encryptedOutputStream);
                        IOUtils.closeQuietly(bundleInputStream);
                    }
                }
            }).start();

            UploadProgressHttpEntityWrapper.ProgressCallback progressCallback = new UploadProgressHttpEntityWrapper.ProgressCallback() {
                @Override public void progress(int progress) {
                    logger.trace("Current UploadProgress in UploadRunnable: " +progress);
                    try {
                        String strPriorProgress = bundleHelper.getBundle(bundleId).getUploadProgress();
                        // A null or non-numeric stored value is replaced outright. Otherwise only
                        // a larger value is stored, so progress never goes backwards: with "40"
                        // stored, a callback of 35 is ignored and 55 is written.
                        if (null == strPriorProgress || !StringUtils.isNumeric(strPriorProgress)) {
                          String strProgress = String.valueOf(progress);
                          bundleHelper.getBundle(bundleId).setUploadProgress(strProgress);
                        } else {
                          int priorProgress = Integer.parseInt(strPriorProgress);
                          if (progress > priorProgress) {
                            String strProgress = String.valueOf(progress);
                            bundleHelper.getBundle(bundleId).setUploadProgress(strProgress);
                          }
                        }
                    } catch (SystemException e) {
                        logger.error("Exception occurred while setting bundle upload progress. ", e);
                      }
                    }
            };
            GatewayResponse gatewayResponse = gatewayClient.uploadBundle(new ProxyInputStream(encryptedInputStream) {
                        @Override protected void afterRead(int n) throws IOException {
                            // End of stream alone cannot tell a finished encryption from a failed
                            // one. If the encryption thread recorded a failure, the final read
                            // throws instead, so the upload is not treated as complete, and that
                            // IOException reaches the generic retry handling below.
                            if (n == -1 && encryptionFailure.get() != null) {
                                throw new IOException("Encryption failed for bundle id: " + bundleId, encryptionFailure.get());
                            }
                        }
                    },
                    FilenameUtils.getName(bundlePath) + ".enc",
                    new File(bundlePath).length(), progressCallback);

            if (logger.isDebugEnabled()) {
                final Gson gson = new Gson();
                logger.debug("Gateway response :" + gson.toJson(gatewayResponse));
            }
            // A token is stored only for a non-null response with status 200. Any other response
            // is logged but not treated as an error.
            if (null != gatewayResponse && 200 == gatewayResponse.getStatus()) {
                bundleHelper.updateBundleToken(bundleId,gatewayResponse.getBundleToken());
                logger.info("bundleToken updated");
            } else {
                logger.info("bundleToken not applicable for this scenario");
            }
        } catch (InterruptedIOException iie){
            logger.warn("Thread interrupted io while uploading bundle id: " + bundleId);
            throw new InterruptedException("Thread interrupted io while uploading bundle id: " + bundleId);
        }catch (SSLHandshakeException e) {
            logger.error("SSLHandshakeException:", e);
            logger.warn("SSL error occurred while connecting to gateway. Reseting local keys and certificates.");

            // The retry happens only when registration reset is enabled and this runnable has not
            // yet used its SSL retry. Otherwise the handshake failure is wrapped and the upload
            // fails.
            if (config.isClientRegistrationResetEnabled() && retryUploadFlag) {
                retryUploadFlag = false;

                try {
                    retryUploadBundle(bundleId, true);
                } catch (GatewayClientException retryException) {
                    logger.error("Exception occurred during retryUploadBundle");
                    throw new SystemException(retryException);
                }
            } else {
                throw new SystemException(e);
            }
        } catch (Exception e) {
            logger.warn("Exception type encountered : " + e.getMessage());
            // Interrupts, whether direct or wrapped, go to the else branch below and are never
            // retried.
            if(! (e instanceof InterruptedException || ExceptionUtils.getRootCause(e) instanceof InterruptedIOException)) {
              // A GatewayValidationException anywhere in the cause chain ends the upload without a
              // retry.
              if (ExceptionUtils.indexOfThrowable(e,GatewayValidationException.class) >= 0) {
                logger.error("Gateway validation failure. Bundle Upload failed.");
                throw new SystemException(e);
              } else if (retryAttempt <= config.getGatewayMaxRetryAttempts() - 1) {
                int sleepTime = (retryAttempt + 1) * config.getGatewayRetryIntervalIncrement();
                logger.info("Waiting for " + sleepTime + " milliseconds before next retry attempt.");
                try {
                  Thread.sleep(sleepTime);
                } catch(InterruptedException ie){
                  logger.error("Received interrupt during retry interval.");
                  // An interrupt during the wait is rethrown as is, so run handles it as a
                  // cancellation.
                  throw ie;
                }
                retryAttempt++;
                logger.info("Retry Attempt :" + retryAttempt);

                try {
                  // The nested uploadBundle shares retryAttempt and retryUploadFlag with this
                  // call. Because it runs inside a catch block, its exceptions pass out unchanged,
                  // except GatewayClientException, which is wrapped.
                  retryUploadBundle(bundleId, false);
                } catch (GatewayClientException retryException) {
                  logger.error("Exception occurred during retryUploadBundle");
                  throw new SystemException(retryException);
                }
              } else {
                throw new SystemException(e);
              }
            }
            else {
              logger.info("Interrupt triggered from cancel upload. So , retry not possible.");
              throw new InterruptedException("Thread interrupted io while uploading bundle id: " + bundleId);
            }
        } finally {
            // Closing the read end also makes any further write by the encryption thread throw,
            // which ends that thread when the upload stops early.
            IOUtils.closeQuietly(encryptedInputStream);
        }
    }

    /**
     *  Recursive method to reset keystore and retry upload
     *
     * @param bundleId
     * @throws GatewayClientException
     */
    private void retryUploadBundle(String bundleId, boolean isCleanUpRequired)
            throws GatewayClientException, SystemException, InterruptedException{

        // When cleanup is requested, the client keys directory is deleted and recreated empty
        // before the upload is tried again. A failure there is raised as GatewayClientException,
        // which the caller wraps in SystemException.
        if (isCleanUpRequired) {
            try {
                File keysDirectory = new File(config.getClientKeysDir());
                FileUtils.deleteDirectory(keysDirectory);
                keysDirectory.mkdirs();

                logger.info("Keys directory clean up completed");
            } catch (IOException e) {
                logger.error("Exception occurred during retryUploadBundle: ", e);
                throw new GatewayClientException(e);
            }
        }

        logger.info("Retrying File Upload.");
        uploadBundle(bundleId);
    }

    /**
     * Resolves the bundle file path, failing if the bundle or its file is unknown.
     */
    private String getBundlePath(String bundleId) throws SystemException {
        String bundlePath = null;
        // The bundle is checked before its path, so an unknown id and an unresolvable file fail
        // with different messages, both as EntityNotFoundException.
        BundleInfo bundleInfo = bundleHelper.getBundleInfo(bundleId, false);
        if (bundleInfo == null) {
            throw new EntityNotFoundException("Bundle not found with provided id :" + bundleId);
        }
        logger.info("Starting encryption for uploading bundle.");

        bundlePath = bundleHelper.getBundlePath(bundleId);
        if (bundlePath == null) {
            throw new EntityNotFoundException("Unable to find bundle file for id:" + bundleId);
        }
        return bundlePath;
    }

    @Override public void run() {
      Bundle bundle = null;
      try {
          // The bundle is loaded before the upload so that a later failure can be reported on it.
          // If loading itself throws, bundle stays null and no failure event is fired.
          bundle = this.bundleHelper.getBundle(bundleId);
          uploadBundle(bundleId);
          // Progress is set to 100 on success whatever value the callback last stored.
          bundle.setUploadProgress(String.valueOf(100));
          bundle.fireProcessSuccess();
          logger.debug("Removing bundle id from UploadRunnableManager because of end upload action : " + bundleId );
      } catch (InterruptedException e){
          logger.info("Upload cancelled for bundle id : " + bundleId);
          logger.debug("Removing bundle id from UploadRunnableManager because of cancel action : " + bundleId );
          return;
      } catch (Exception e) {
        if (bundle != null) {
          bundle.fireProcessFailure();
        }
        logger.error("Error occurred during upload bundle", e );
        logger.debug("Removing bundle id from UploadRunnableManager because of failure during upload/cancel : " + bundleId );
        return;
      } finally {
        // Runs on every outcome, including the returns above, so the bundle id always leaves the
        // map and a new upload can start. The manager must have been injected, or this line
        // throws.
        uploadRunnableManager.evict(bundleId);
      }
    }

}

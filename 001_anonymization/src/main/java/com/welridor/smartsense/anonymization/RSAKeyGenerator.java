/*
 * Command-line tool that generates a 2048-bit RSA key pair, writes the public key (X.509 encoding)
 * and private key (PKCS#8 encoding) Base64-encoded into public.key and private.key in one folder,
 * and then reads both back to check they parse. main takes the folder from its first argument or
 * prompts for it, defaulting to /tmp/keys, then calls generate followed by verify. Prompts share a
 * PrintWriter on standard output and one lazily created reader on standard input. Failures are
 * printed to standard error without calling System.exit.
 */
package com.welridor.smartsense.anonymization;

import com.welridor.smartsense.anonymization.crypto.Base64Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * Generates RSA private and public keys.
 */
public class RSAKeyGenerator {

    public static final String ALGORITHM = "RSA";

    public static final String PRIVATE_KEY_FILE_NAME = "private.key";

    public static final String PUBLIC_KEY_FILE_NAME = "public.key";

    private static final int KEY_SIZE = 2048;

    /**
     * A PrintWriter without auto-flush buffers output, so each message block is followed by an
     * explicit flush.
     */
    private static final PrintWriter logger = new PrintWriter(System.out);

    /**
     * Created once and reused, so input already buffered from standard input is not lost between
     * prompts.
     */
    private static BufferedReader reader;

    /**
     * The mkdirs result is ignored; an uncreatable folder surfaces later as an IOException from
     * the writes.
     */
    public void generate(String outputDir) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        File outputFolder = new File(outputDir);
        outputFolder.mkdirs();
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
        keyGen.initialize(KEY_SIZE);
        File privateKeyFile = new File(outputFolder, PRIVATE_KEY_FILE_NAME);
        File publicKeyFile = new File(outputFolder, PUBLIC_KEY_FILE_NAME);
        // Declining to overwrite either file returns without generating anything, yet main still
        // runs verify on the existing files.
        if (!checkFileOverwrite(publicKeyFile, privateKeyFile)) {
            return;
        }
        KeyPair key = keyGen.generateKeyPair();
        FileUtils.write(publicKeyFile, serializePublicKey(key.getPublic()));
        // The empty file is restricted to owner read/write before any key bytes are written into
        // it; on a non-POSIX file system setPosixFilePermissions throws
        // UnsupportedOperationException.
        privateKeyFile.createNewFile();
        Files.setPosixFilePermissions(privateKeyFile.toPath(), PosixFilePermissions.fromString("rw-------"));
        FileUtils.write(privateKeyFile, serializePrivateKey(key.getPrivate()));
        logger.println("Saved RSA keys in folder " + outputFolder.getAbsolutePath());
        logger.flush();
    }

    /**
     * A file that fails to decode or parse makes generatePublic or generatePrivate throw
     * InvalidKeySpecException, which main reports as an error.
     */
    public void verify(String outputDir) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        logger.println("Verifying the generated keys...");
        File outputFolder = new File(outputDir);
        File privateKeyFile = new File(outputFolder, PRIVATE_KEY_FILE_NAME);
        File publicKeyFile = new File(outputFolder, PUBLIC_KEY_FILE_NAME);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        byte[] data = Base64Util.decode(FileUtils.readFileToString(publicKeyFile));
        X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
        PublicKey publicKey = keyFactory.generatePublic(spec);
        logger.println("Verify PublicKey " + (publicKey != null ? "PASSED" : "FAILED"));
        byte[] clear = Base64Util.decode(FileUtils.readFileToString(privateKeyFile));
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(clear);
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        // The decoded private key bytes are cleared once the key object has been built.
        Arrays.fill(clear, (byte) 0);
        logger.println("Verify PrivateKey - " + (privateKey != null ? "PASSED" : "FAILED"));
        logger.flush();
    }

    private String serializePublicKey(PublicKey publicKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        X509EncodedKeySpec spec = keyFactory.getKeySpec(publicKey, X509EncodedKeySpec.class);
        return Base64Util.encode(spec.getEncoded());
    }

    private String serializePrivateKey(PrivateKey privateKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        PKCS8EncodedKeySpec spec = keyFactory.getKeySpec(privateKey, PKCS8EncodedKeySpec.class);
        byte[] encoded = spec.getEncoded();
        String base64Encoded = Base64Util.encode(encoded);
        // Only the byte array is cleared; the returned Base64 string still holds the key.
        Arrays.fill(encoded, (byte) 0);
        return base64Encoded;
    }

    /**
     * For each existing file the answer must be exactly "y" to continue; "n" or end of input
     * aborts, and anything else, including "Y", asks again.
     */
    private boolean checkFileOverwrite(File... files) throws IOException {
        for (File file : files) {
            if (file.exists()) {
                String input;
                do {
                    input = readInput(String.format("Do you want to overwrite %s? (y/n) ", file.getAbsolutePath()));
                    if (input == null || "n".equals(input)) {
                        return false;
                    }
                } while (!"y".equals(input));
            }
        }
        return true;
    }

    /**
     * The prompt has no newline and is flushed so it shows before readLine blocks; the result is
     * null at end of input.
     */
    private static String readInput(String message) throws IOException {
        if (reader == null) {
            reader = new BufferedReader(new InputStreamReader(System.in));
        }
        logger.print(message);
        logger.flush();
        return reader.readLine();
    }

    private static String promptOutputDir() throws IOException {
        // An empty line or end of input falls back to /tmp/keys.
        String folder = readInput("Enter the folder to save keys (/tmp/keys): ");
        if (folder == null || folder.isEmpty()) {
            folder = "/tmp/keys";
        }
        return folder;
    }

    public static void main(String... args) {
        PrintWriter errorLogger = new PrintWriter(System.err);
        String outputDir;
        if (args.length == 0) {
            try {
                outputDir = promptOutputDir();
            } catch (IOException e) {
                errorLogger.println("ERROR: Failed to read input. " + e.getMessage());
                errorLogger.flush();
                System.exit(-1);
                // Needed for definite assignment of outputDir, since the compiler does not know
                // System.exit never returns.
                return;
            }
        } else {
            // Arguments after the first are ignored.
            outputDir = args[0];
        }
        RSAKeyGenerator generator = new RSAKeyGenerator();
        String errorMessage = null;
        try {
            generator.generate(outputDir);
            // verify runs whenever generate returns normally, including after an overwrite was
            // declined.
            generator.verify(outputDir);
        } catch (NoSuchAlgorithmException e) {
            errorMessage = String.format("ERROR: Invalid algorithm. %s", e.getMessage());
        } catch (InvalidKeySpecException e) {
            errorMessage = String.format("ERROR: Invalid key specification. %s", e.getMessage());
        } catch (IOException e) {
            errorMessage = String.format("ERROR: Failed to generate (and/or verify) RSA keys. %s", e.getMessage());
        }
        if (errorMessage != null) {
            errorLogger.println(errorMessage);
        }
        errorLogger.flush();
    }

}

/*
 * Command-line entry point that parses options, loads the configuration file named by -c, builds a
 * Guice injector and initializes the AnonymizerFactory singleton, then either anonymizes a -s
 * string to standard output or processes a bundle file. For a bundle, run optionally decrypts it,
 * anonymizes the result, then optionally encrypts it, and each step's output file becomes the next
 * step's input. The injected Configuration is shared state: start writes the RSA key paths and the
 * rules path into it before the anonymizer is created. Conflicting options are rejected, and parse
 * or anonymization errors end the process with status -1.
 */
package com.welridor.smartsense.anonymization;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.welridor.smartsense.anonymization.crypto.FileDecryptor;
import com.welridor.smartsense.anonymization.crypto.FileEncryptor;

import java.io.File;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	/**
	 * Set by Guice field injection, so it is only populated on instances taken from the injector,
	 * as main does; a Main built with new has a null config.
	 */
	@Inject
	private Configuration config;

	/**
	 * Returns the last file produced, which is a new file whenever decrypt or encrypt is set; a
	 * null or missing bundle throws IllegalArgumentException, not AnonymizationException.
	 */
	public File run(Anonymizer anonymizer, File bundle, boolean encrypt, boolean decrypt)
			throws AnonymizationException {
		if (bundle == null || !bundle.exists()) {
			throw new IllegalArgumentException("Invalid bundle.");
		}
		File input = bundle;
		if (decrypt) {
			FileDecryptor decryptor = AnonymizerFactory.getInstance().getFileDecryptor();
			String name = input.getName();
			// Decrypted output sits next to the input: "data.zip.enc" becomes "data.zip", while
			// "data.zip" becomes "data.zip.dec".
			File output = new File(input.getParentFile(), name.endsWith(".enc") ? name.substring(0, name.length() - 4) : name + ".dec");
			decryptor.decrypt(input, output);
			input = output;
		}
		File result = anonymizer.anonymize(input);
		if (encrypt) {
			FileEncryptor encryptor = AnonymizerFactory.getInstance().getFileEncryptor();
			// The suffix is appended to the anonymizer's result name, so "x.zip" is encrypted into
			// "x.zip.enc" in the same folder.
			File output = new File(result.getParentFile(), result.getName() + ".enc");
			encryptor.encrypt(result, output);
			result = output;
		}
		return result;
	}

	/**
	 * Each path is applied only when it names an existing, non-empty regular file; otherwise the
	 * configured path stays as it was, with no error. The boolean passed selects public (true) or
	 * private (false).
	 */
	public void updateRSAKeyPaths(String publicKeyPath, String privateKeyPath) {
		if (publicKeyPath != null && isValidFile(publicKeyPath)) {
			config.updateRSAKeyPath(true, publicKeyPath);
		}
		if (privateKeyPath != null && isValidFile(privateKeyPath)) {
			config.updateRSAKeyPath(false, privateKeyPath);
		}
	}

	private boolean isValidFile(String filePath) {
		File file = new File(filePath);
		return file.exists() && file.isFile() && file.length() > 0;
	}

	/**
	 * f, s, r, c, k and p take a value; the rest are flags, and -h has no long form.
	 */
	private static Options createAppCommandLineOptions() {
		Options options = new Options();
		Option fileOption = new Option("f", "file", true, "Bundle to anonymize.");
		Option stringOption = new Option("s", "string", true, "String to anonymize.");
		Option rulesOption = new Option("r", "rules", true, "Rules to apply for anonymization.");
		Option encryptOption = new Option("e", "encrypt", false, "If specified will encrypt the bundle after masking.");
		Option decryptOption = new Option("d", "decrypt", false, "If specified will decrypt the bundle before masking.");
		Option maskOption = new Option("m", "mask", false, "If specified will bundle will be masked.");
		Option unmaskOption = new Option("u", "unmask", false, "If specified will bundle will be unmasked.");
		Option overwriteOption = new Option("o", "overwrite", false,
				"If specified will overwrite the source bundle with target.");
		Option configOption = new Option("c", "config", true, "Mandatory configuration file");
		Option privateKeyOption = new Option("k", "private_key", true, "Private key path to encrypt the bundle.");
		Option publicKeyOption = new Option("p", "public_key", true, "Public key path to encrypt the bundle.");
		Option helpOption = new Option("h", false, "Print help for this application.");

		options.addOption(fileOption);
		options.addOption(stringOption);
		options.addOption(rulesOption);
		options.addOption(encryptOption);
		options.addOption(decryptOption);
		options.addOption(maskOption);
		options.addOption(configOption);
		options.addOption(unmaskOption);
		options.addOption(overwriteOption);
		options.addOption(privateKeyOption);
		options.addOption(publicKeyOption);
		options.addOption(helpOption);
		return options;
	}

	/**
	 * Key paths and the rules path go into config before createAnonymizer, so the anonymizer it
	 * builds sees the command-line values.
	 */
	private void start(Injector injector, CommandLine cmd, File bundle, String stringToAnonymize)
			throws AnonymizationException {
		boolean encrypt = cmd.hasOption("e");
		boolean decrypt = cmd.hasOption("d");
		boolean mask = cmd.hasOption("m");
		boolean unmask = cmd.hasOption("u");
		// Tracing the branches below, masking ends false exactly when -u is given (e.g. "-d -u" or
		// "-u"), and true otherwise ("-d", "-e -m", or no flags).
		boolean masking = true;
		logger.info("Starting to process bundle '{}'.", bundle);
		if (encrypt || decrypt) {
			updateRSAKeyPaths(cmd.getOptionValue("p"), cmd.getOptionValue("k"));
		}
		if (cmd.hasOption("r")) {
			config.setProperty(Configuration.RULES_PATH, cmd.getOptionValue("r"));
		}
		validateOptions(cmd);
		if (encrypt || mask) {
			masking = true;
		}
		if (decrypt && !unmask) {
			masking = true;
		}
		if (decrypt && unmask) {
			masking = false;
		}
		if (!decrypt && unmask) {
			masking = false;
		}
		boolean overwrite = false;
		if (cmd.hasOption('o')) {
			overwrite = true;
		}
		Anonymizer anonymizer = AnonymizerFactory.getInstance().createAnonymizer(masking);
		// A -s string takes precedence over any bundle; it is printed without a trailing newline,
		// and the writer is flushed but not closed so System.out stays open.
		if (stringToAnonymize != null) {
			String anonymized = anonymizer.anonymize(stringToAnonymize);
			PrintWriter writer = new PrintWriter(System.out);
			writer.print(anonymized);
			writer.flush();
		} else if (bundle != null) {
			File finalBundle = run(anonymizer, bundle, encrypt, decrypt);
			// Overwrite replaces the source only when the result has a different name: the source
			// is deleted, then the result is renamed onto its path.
			if (overwrite && finalBundle.exists() && !bundle.getName().equals(finalBundle.getName())) {
				bundle.delete();
				finalBundle.renameTo(bundle);
			}
		} else {
			logger.info("Nothing to anonymize.");
		}
	}

	/**
	 * Rejected pairs are -e/-d, -e/-u, -d/-m and -m/-u; combinations such as -e -m or -d -u pass.
	 */
	private static void validateOptions(CommandLine cmd) throws AnonymizationException {
		if (cmd.hasOption("e")) {
			if (cmd.hasOption("d")) {
				throw new AnonymizationException("Can't specify both -e and -d");
			}
			if (cmd.hasOption("u")) {
				throw new AnonymizationException("Can't specify both -e and -u");
			}
		}
		if (cmd.hasOption("d") && cmd.hasOption("m")) {
			throw new AnonymizationException("Can't specify both -d and -m");
		}
		if (cmd.hasOption("m") && cmd.hasOption("u")) {
			throw new AnonymizationException("Can't specify both -m and -u");
		}
	}

	private static void printHelp(Options options) {
		HelpFormatter help = new HelpFormatter();
		help.printHelp("Main", options, true);
	}

	/**
	 * -f wins over the first positional argument; the path only has to exist, so a directory is
	 * accepted here.
	 */
	private static File parseInputBundle(CommandLine cmd) throws AnonymizationException {
		String bundle = null;
		if (cmd.hasOption("f")) {
			bundle = cmd.getOptionValue("f");
		} else if (cmd.getArgs().length > 0) {
			bundle = cmd.getArgs()[0];
		}
		if (bundle == null) {
			throw new AnonymizationException("No bundle specified to process.");
		}
		File bundleFile = new File(bundle);
		if (!bundleFile.exists()) {
			throw new AnonymizationException("Invalid or non-existing bundle to process '" + bundleFile);
		}
		return bundleFile;
	}

	public static void main(String... args) {
		Options options = createAppCommandLineOptions();
		CommandLineParser parser = new GnuParser();
		try {
			CommandLine cmd = parser.parse(options, args);
			// Help is checked before -c, so -h works without a configuration file.
			if (cmd.hasOption('h')) {
				printHelp(options);
				return;
			}
			if (!cmd.hasOption('c')) {
				throw new AnonymizationException("Configuration file not provided");
			}
			Configuration configuration = new Configuration(cmd.getOptionValue("c"));
			Injector injector = Guice.createInjector(AnonymizationModule.getInstance(configuration));
			AnonymizerFactory.getInstance().init(configuration);
			File bundleFile = null;
			String stringToAnonymize = null;

			String arg = cmd.getArgs().length > 0 ? cmd.getArgs()[0] : null;
			if (cmd.hasOption("s")) {
				stringToAnonymize = cmd.getOptionValue("s");
			} else {
				// Without -s, the first positional argument must exist even when -f is also given
				// and is the one actually used.
				if (arg != null && (!new File(arg).exists())) {
					throw new AnonymizationException("Invalid bundle to process " + arg);
				}
				bundleFile = parseInputBundle(cmd);
			}
			// Taken from the injector rather than constructed, so that config is injected.
			Main main = injector.getInstance(Main.class);
			main.start(injector, cmd, bundleFile, stringToAnonymize);
		} catch (ParseException exp) {
			logger.error("Parsing failed.  Reason: {}", exp.getMessage());
			System.exit(-1);
		} catch (AnonymizationException t) {
			logger.error("Failed to run the application", t);
			System.exit(-1);
		}
	}
}

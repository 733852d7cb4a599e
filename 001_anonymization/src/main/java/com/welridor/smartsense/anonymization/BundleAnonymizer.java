/*
 * Anonymizes or restores diagnostic bundles on disk, given as a .tgz archive or an extracted
 * folder, by running shell find, grep and sed commands driven by a rule set. For each node folder,
 * processRules greps the tree for rule matches and feeds each hit either to the masker or to
 * staticCache for fixed replacements. applyRules then rewrites file contents and directory names
 * from those caches in batches and edits XML property blocks, and in masking mode the masker's
 * dictionary is saved into the node. In unmasking mode each node's agent properties and dictionary
 * are loaded first, and nodes showing no sign of anonymization are skipped. Archives are extracted
 * to a temp folder, processed, repacked with an .anon or .unanon suffix, and nested .tgz files are
 * handled recursively; rules, the masker caches and the node counter are instance state changed by
 * these calls.
 */
package com.welridor.smartsense.anonymization;

import com.google.common.io.Files;
import com.google.inject.Inject;
import com.welridor.smartsense.anonymization.crypto.Crypto;
import com.welridor.smartsense.anonymization.masking.BundleMasker;
import com.welridor.smartsense.anonymization.masking.CacheableMasker;
import com.welridor.smartsense.anonymization.masking.Masker;
import com.welridor.smartsense.anonymization.rules.DomainRule;
import com.welridor.smartsense.anonymization.rules.PatternRule;
import com.welridor.smartsense.anonymization.rules.Rule;
import com.welridor.smartsense.anonymization.rules.RuleDef;
import com.welridor.smartsense.anonymization.rules.RuleDef.Operation;
import com.welridor.smartsense.anonymization.rules.Rules;
import com.welridor.smartsense.commons.shell.Command;
import com.welridor.smartsense.commons.shell.CommandExecutionException;
import com.welridor.smartsense.commons.shell.Find;
import com.welridor.smartsense.commons.shell.Find.Type;
import com.welridor.smartsense.commons.shell.Grep;
import com.welridor.smartsense.commons.shell.Result;
import com.welridor.smartsense.commons.shell.Sed;
import com.welridor.smartsense.commons.util.TarArchive;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleAnonymizer implements Anonymizer {
	private static final Logger logger = LoggerFactory
			.getLogger(BundleAnonymizer.class);
	/**
	 * Dictionary file name, read from and written into each node folder; a non-empty one also
	 * marks a node as anonymized.
	 */
	private static final String DATA_DICTIONARY = "dictionary.json";
	/**
	 * Only files ending with this are treated as archives, both for the top-level input and for
	 * nested bundles inside a folder.
	 */
	private static final String ARCHIVE_EXTENSION = ".tgz";

	/**
	 * Lazily matches one <value>…</value> element including newlines ([\S\s] matches any
	 * character); used both on property regex sources and on matched XML text.
	 */
	private static final String REPLACE_PROPERTY_VALUE_PATTERN = "<value>[\\S\\s]*?</value>";
	/**
	 * Used by listNodes to pick only subdirectories.
	 */
	private static final FilenameFilter DIRECTORY_FILTER = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String name) {
			return new File(dir, name).isDirectory();
		}
	};

	@Inject
	private File tempFolder;

	/**
	 * Output target set by setFinalArchive: null places the result next to the input, a directory
	 * receives it, and any other path is the exact output file.
	 */
	private File finalArchive;
	/**
	 * Not final because unmasking replaces it with a fresh Rules per node.
	 */
	protected Rules rules;
	/**
	 * true masks, false unmasks; this flag flips almost every branch below.
	 */
	protected final boolean masking;
	/**
	 * Maximum cache entries per find/sed run in applyCachedItems; must be positive or the batch
	 * arithmetic divides by zero.
	 */
	protected final int batchSize;
	/**
	 * Fixed replacements from rules that carry a replace value, key to value; merged into both the
	 * private and the shared pass and not touched by clearCache.
	 */
	private Map<String, String> staticCache = new HashMap<String, String>();

	
	/**
	 * Number of nodes found anonymized during an unmasking run; reset by both single-argument
	 * entry points and read by anonymizeArchive to decide whether to repack.
	 */
	private int unanonymizedNodeCount = 0;

	/**
	 * Groups the pattern rules of one KeyType so that simple ones can share a single grep.
	 */
	class PatternInfo {
		List<String> globalPatterns = new ArrayList<String>();
		List<PatternRule> rules = new ArrayList<PatternRule>();

		/**
		 * Rules without excludes or an extract pattern need only raw matches, so their regex text
		 * is pooled into one grep; the others need file paths or group extraction and run
		 * separately.
		 */
		public void add(PatternRule rule) {
			if (!rule.hasExcludes() && rule.getExtract() == null) {
				globalPatterns.add(String.valueOf(rule.getPattern()));
			} else {
				rules.add(rule);
			}
		}
	}

	public BundleAnonymizer(boolean masking, Rules rules) {
		this(masking, rules, 50);
	}

	public BundleAnonymizer(boolean masking, Rules rules,
			int substitutionBatchSize) {
		this.masking = masking;
		this.rules = rules;
		this.batchSize = substitutionBatchSize;
	}

	@Override
	public String anonymize(String value) throws AnonymizationException {
		// Null and empty input pass through unchanged.
		if (StringUtils.isEmpty(value)) {
			return value;
		}
		// Every rule is cast to PatternRule here; matches go through mask or unmask and the
		// returned map is dropped, so the result comes only from the shared cache read next.
		for (Rule rule : rules.getRules()) {
			applyGroupPattern(value, (PatternRule) rule);
		}
		Map<String, String> cache = getCache(KeyType.SHARED);
		String result = value;
		// Plain substring replacement in the cache's iteration order; private entries are not
		// applied to strings.
		for (String key : cache.keySet()) {
			result = result.replace(key, cache.get(key));
		}
		return result;
	}

	/**
	 * Anonymizes the hst bundle and writes output file as in .anon.tgz
	 * extension.
	 * 
	 * @param bundle
	 *            hst diagnostic .tgz file or extracted folder
	 * @return Anonymized archive of the bundle. If bundle is folder returns the
	 *         folder component after anonymizing.
	 * @throws AnonymizationException
	 *             error if anonymization fails for bundle
	 */
	@Override
	public File anonymize(File bundle) throws AnonymizationException {
		if (bundle == null || !bundle.exists()) {
			throw new IllegalArgumentException("Invalid bundle");
		}
		if (bundle.isDirectory()) {
			return anonymizeFolder(bundle);
		} else if (bundle.isFile() && bundle.getName().endsWith(ARCHIVE_EXTENSION)) {
				return anonymizeArchive(bundle);
		} else {
			throw new IllegalArgumentException("Invalid bundle type.");
		}
	}
	
	protected File anonymizeArchive(File bundle) throws AnonymizationException {
		File tempDir = getTempFolder();
		// Reset so a count from an earlier run cannot trigger repacking.
		this.unanonymizedNodeCount = 0;
		try {
			File outputBundle = anonymizeArchive(bundle, tempDir);
			return getFinalArchive(bundle, outputBundle);
		} finally {
			// The temp extraction is removed on success and on failure; getTempFolder recreates
			// the folder on next use.
			FileUtils.deleteQuietly(tempDir);
		}
	}

	/**
	 * Anonymizes the HST bundle.
	 * 
	 * @param bundle
	 *            the HST bundle. It should be in .tgz format.
	 * @param tempDir
	 *            the temp destination directory.
	 * @return anonymized archive of the bundle. If bundle is not anonymized
	 *         returns the original bundle.
	 * @throws AnonymizationException
	 */
	protected File anonymizeArchive(File bundle, File tempDir)
			throws AnonymizationException {
		// Strips only the last extension: "b.tgz" gives "b", and "b.anon.tgz" gives "b.anon".
		final String bundleName = bundle.getName().substring(0,
				bundle.getName().lastIndexOf("."));
		final File bundleDir = new File(tempDir, bundleName);
		bundleDir.mkdirs();
		File topFolder = null;
		TarArchive bundleArchive = null;
		File archive = bundle;
		try {
			bundleArchive = new TarArchive(bundle);
			// extract returns the archive's top folder inside tempDir; anonymizeFolder may hand it
			// back under a new name if a cached key occurred in that name.
			topFolder = bundleArchive.extract(tempDir);
			topFolder = anonymizeFolder(topFolder, tempDir);
			// Repacks only when something changed: always when masking, and when unmasking only if
			// at least one node was anonymized.
			if (masking || this.unanonymizedNodeCount > 0) {
				String ext = FilenameUtils.getExtension(bundle.getName());
				String archiveName = topFolder.getName() + "." + ext;
				// The suffix keeps the output from overwriting the input: "b.tgz" with an
				// unchanged top folder "b" becomes "b.anon.tgz" or "b.unanon.tgz", while a top
				// folder renamed to "c" gives "c.tgz". The file is written beside the input.
				if (bundleName.equals(topFolder.getName())) {
					archiveName = topFolder.getName() + (masking?".anon.":".unanon.") + ext;
				}
				archive = new File(bundle.getParentFile(), archiveName);
				bundleArchive = new TarArchive(archive);
				bundleArchive.compress(topFolder);
			} else {
				// In this case the original bundle is returned as it is.
				logger.error("Bundle {} is not in anonymized format.", bundle);
			}

		} catch (IOException e) {
			logger.error("Failed to anonymize bundle {}. {}", bundle,
					e.getMessage(), e);
			throw new AnonymizationException(e);
		} finally {
			if (topFolder != null) {
				// The extracted tree is deleted whether or not repacking succeeded.
				FileUtils.deleteQuietly(topFolder);
			}
		}
		return archive;
	}

	/**
	 * Folder entry point; unlike the archive path, the folder is edited in place and returned,
	 * possibly renamed.
	 */
	protected File anonymizeFolder(File bundleDir) throws AnonymizationException {
		File tempDir = getTempFolder();
		this.unanonymizedNodeCount = 0;
		try {
			logger.info("Anonymizing folder : "+bundleDir);
			return anonymizeFolder(bundleDir, tempDir);
		} finally {
			FileUtils.deleteQuietly(tempDir);
		}
	}

	protected File anonymizeFolder(File bundleDir, File tempDir) throws AnonymizationException {
		File topFolder = bundleDir;
		// listNodes returns either the folder itself as the only node or all of its children.
		File[] nodes = listNodes(topFolder);
		// Masker defaults; each node gets its own copy below so per-node marker overrides don't
		// leak into the next node.
		Map<KeyType, String> markers = rules.getMasker().getMarkers();
		int processedCount = 0;
		for (File node : nodes) {
			processedCount++;
			if (nodes.length > 1) {logger.info("Processing node : "+ processedCount + " of "+ nodes.length);}
			if (node.isDirectory()) {
				Map<KeyType, String> localMarkers = new HashMap<>(markers);
				if (!masking) {
					// start each node with a fresh rule set
					rules = new Rules(rules.getMasker());
					// The agent properties decide both whether the node is anonymized and which
					// markers it used.
					Properties properties = loadAgentProperties(node);
					if (!isAnonymized(node, properties)) {
						continue;
					}
					
					// Markers from the node's hst-agent.ini override the defaults for this node
					// only, and the cache is cleared so keys from a previous node are not restored
					// into this one.
					loadMarkers(localMarkers, properties);
					clearCache(); // clean old dictionary
					unanonymizedNodeCount++;
				}
				File newNode = anonymizeFolder(node, localMarkers);
				// folder name changed.
				if (nodes.length == 1 && topFolder.getName().equals(node.getName())
						&& !newNode.getName().equals(node.getName())) {
					// Only when the node is the top folder itself does its rename become the
					// return value; for example, "b" renamed to "c" returns ".../c".
					topFolder = newNode;
				}
			} else if (node.isFile() && node.getName().endsWith(ARCHIVE_EXTENSION)) {
				//file is an archive, anonymize it
				File anonymizedArchive = anonymizeArchive(node, tempDir);
				// anonymizeArchive returns the same file when nothing was repacked, and in that
				// case the nested archive is kept.
				if (!anonymizedArchive.getAbsolutePath().equals(node.getAbsolutePath())) {
					//We have a different archive, so we don't need the old one.
					FileUtils.deleteQuietly(node);
				}
			}
		}
		// Plain files other than .tgz archives are passed over by the loop.
		return topFolder;
	}

	/**
	 * Anonymize the folder.
	 * 
	 * @param rootFolder
	 *            folder of a service node
	 * @param markers
	 *            markers used for marking private and shared data
	 * @throws AnonymizationException
	 */
	protected File anonymizeFolder(File rootFolder, Map<KeyType, String> markers)
			throws AnonymizationException {
		File result = rootFolder;
		// Loads only when unmasking; in masking mode this returns false at once.
		boolean loaded = loadDataDictionary(rootFolder, rules.getMasker());
		if (!masking && !loaded) {
			// Without a dictionary, restoring falls back to text wrapped in the shared marker:
			// with marker "##", the first regex finds "##abc##" and the second captures "abc" as
			// the key to unmask.
			String marker = markers.get(KeyType.SHARED);
			rules.addRule(
					new PatternRule("marker_replace", KeyType.SHARED, null,
							marker + ".+?" + marker, marker + "(.+?)" + marker));
		}
		// The order matters: processRules fills the caches that applyRules reads, and the
		// dictionary is saved after rewriting, into the possibly renamed folder.
		processRules(result);
		result = applyRules(result, markers);
		saveDataDictionary(result, rules.getMasker());
		return result;
	}

	public void setFinalArchive(File finalArchive) {
		this.finalArchive = finalArchive;
	}

	protected File getTempFolder() {
		// Created lazily; mkdirs also recreates a folder deleted by an earlier run.
		if (tempFolder == null) {
			tempFolder = Files.createTempDir();
		}
		tempFolder.mkdirs();
		return tempFolder;
	}

	protected void setTempFolder(String folder) {
		this.tempFolder = new File(folder);
	}

	protected void setTempFolder(File folder) {
		this.tempFolder = folder;
	}

	protected void processRules(File rootDir) throws AnonymizationException {
		// Per-KeyType collection of rules deferred to the grouped grep pass below.
		Map<KeyType, PatternInfo> patterns = new HashMap<KeyType, PatternInfo>();
		for (Rule rule : rules.getRules()) {
			if (rule instanceof DomainRule) {
				DomainRule domainRule = (DomainRule) rule;
				// A DomainRule's regex is an alternation, and each alternative becomes its own
				// rule named "DomainRule-" plus its text, with parentheses removed from the search
				// pattern and the original alternative passed as the last argument;
				// "(a.com)|(b.org)" yields the patterns "a.com" and "b.org".
				String domainPatterns = domainRule.getPattern().pattern();
				String[] domains = StringUtils.split(domainPatterns, "|");
				for (String domain : domains) {
					String pattern = domain.replace("(", "");
					pattern = pattern.replace(")", "");
					PatternRule subRule = new PatternRule("DomainRule-" + pattern,
							domainRule.getKeyType(), null, pattern, domain);
					processRule(rootDir, subRule, patterns);
				}
			} else {
				processRule(rootDir, (PatternRule) rule, patterns);
			}
		}
		// Second pass: per KeyType, one grep runs all pooled global patterns, then one grep runs
		// for each remaining rule. The "temp" rule carries only the KeyType, so hits are masked
		// under the right key type with no extract or excludes.
		for (KeyType keyType : patterns.keySet()) {
			PatternInfo patternInfo = patterns.get(keyType);
			if (!patternInfo.globalPatterns.isEmpty()) {
				Grep grep = new Grep(rootDir);
				grep.addPatterns(patternInfo.globalPatterns);
				PatternRule rule = new PatternRule("temp", keyType, null, null);
				executeAndMaskKeys(grep, rule, null);
			}

			for (PatternRule rule : patternInfo.rules) {
				Grep grep = new Grep(rootDir);
				// Paths are printed only when filterExcluded must check them.
				grep.setShowPath(rule.hasExcludes());
				grep.addPattern(rule.getPattern());
				executeAndMaskKeys(grep, rule, rule.getReplaceValue());
			}
		}
	}

	protected void processRule(File rootDir, PatternRule rule,
			Map<KeyType, PatternInfo> patterns) throws AnonymizationException {
		// Three cases: no path with a fixed replacement, no path with masker replacement (deferred
		// to PatternInfo), and path-limited rules.
		if (StringUtils.isEmpty(rule.getPathPattern())) {
			if (!StringUtils.isEmpty(rule.getReplaceValue())) {
				// Fixed replacements are one-way, so they are skipped when unmasking.
				if (!masking) {
					return;
				}
				Grep grep = new Grep(rootDir);
				grep.addPattern(rule.getPattern());
				grep.setShowPath(rule.hasExcludes());
				// execute as this as we are going to replace keyword with fixed
				// value e.g. YARN as REPLACED
				executeAndMaskKeys(grep, rule, rule.getReplaceValue());
			} else {
				PatternInfo patternInfo = patterns.get(rule.getKeyType());
				if (patternInfo == null) {
					patternInfo = new PatternInfo();
					patterns.put(rule.getKeyType(), patternInfo);
				}
				patternInfo.add(rule);
			}
		} else {
			String replaceValue = rule.getReplaceValue();
			if (!StringUtils.isEmpty(replaceValue) && !masking) {
				return;
			}
			// Property rules are applied later by applyPropertyRule, file by file, not through
			// grep.
			if (isPropertyRule(rule)) {
				return;
			}
			// Runs find -name over the tree with grep as its exec command, so only files matching
			// the path pattern are searched.
			Find find = new Find(rootDir);
			find.setName(rule.getPathPattern());
			Grep grep = new Grep(null, false);
			grep.setShowPath(rule.hasExcludes());
			grep.addPattern(rule.getPattern());
			find.setExecCommand(grep);
			executeAndMaskKeys(find, rule, replaceValue);
		}
	}

	protected File applyRules(File rootDir, Map<KeyType, String> markers) throws AnonymizationException {
		// Each step may rename the root, so the latest path is passed on; private keys are applied
		// before shared ones, then property rules.
		File result = rootDir;
		result = applyCachedItems(result, KeyType.PRIVATE,
				markers.get(KeyType.PRIVATE));
		result = applyCachedItems(result, KeyType.SHARED,
				markers.get(KeyType.SHARED));
		for (Rule rule : rules.getRules()) {
			// Only rules whose pattern starts with "<property>" or "(<property>" yield an
			// operation.
			Operation op = getPropertyRuleOperation((PatternRule) rule);
			if (op != null) {
				applyPropertyRule(result, (PatternRule) rule);
			}
		}
		return result;
	}

	private File applyCachedItems(File rootDir, KeyType keyType, String marker)
			throws AnonymizationException {
		// Copies the masker cache so that adding staticCache leaves the masker untouched; the
		// TreeMap keeps keys sorted for subMap.
		TreeMap<String,String> cache = new TreeMap<String,String>(getCache(keyType));
		cache.putAll(staticCache);
		if (cache.isEmpty()) {
			logger.debug("Nothing found in the {} cache to apply.", keyType);
			return rootDir;
		}
		List<String> keys = new ArrayList<String>(cache.keySet());
		Collections.sort(keys);
		// Ceiling division: 120 keys with batchSize 50 gives 2 + 1 = 3 batches covering indices
		// 0–49, 50–99 and 100–119.
		int batchCount = (keys.size() / batchSize)
				+ ((keys.size() % batchSize > 0) ? 1 : 0);
		File result = rootDir;
		for (int i = 0; i < batchCount; i++) {
			int startIndex = i * batchSize;
			int endIndex = Math.min((i + 1) * batchSize, keys.size()) - 1;
			String startKey = keys.get(startIndex);
			String endKey = keys.get(endIndex);
			// Inclusive bounds on the sorted keys select exactly this batch, since the list and
			// the TreeMap share natural ordering.
			Map<String, String> batchItems = cache
					.subMap(startKey, true, endKey, true);
			// One batch may rename the root, so the next batch uses the returned path.
			result = applyCachedItems(batchItems, result, marker);
		}
		return result;

	}

	private File applyCachedItems(Map<String, String> cache, File rootDir,
			String marker) throws AnonymizationException {
		if (cache.isEmpty()) {
			logger.info("Nothing found in the cache to apply.");
			return rootDir;
		}
		Find find = new Find(rootDir);
		Sed sed = new Sed();

		// One sed carries every pair of the batch, and find runs it across the tree.
		for (String key : cache.keySet()) {
			String findStr = key;
			String replaceStr = cache.get(key);
			// Markers bracket masked values: masking "host1" to "x9" with marker "##" writes
			// "##x9##"; unmasking searches for "##key##" and writes the plain value, dropping the
			// markers.
			if (!StringUtils.isEmpty(marker)) {
				if (masking) {
					replaceStr = marker + replaceStr + marker;
				} else {
					findStr = marker + findStr + marker;
				}
			}
			sed.addPattern(findStr, replaceStr);
		}
		find.setExecCommand(sed);
		logger.trace("Executing command: {} ", find);
		Result result = null;
		try {
			result = find.execute();
		} catch (CommandExecutionException e) {
			throw new AnonymizationException(e);
		}
		// A nonzero exit is logged but does not stop the run.
		if (result != null && result.getExitCode() != 0) {
			logger.warn(
					"Execution of command '{}' returned exitCode={}. STDOUT={}, STDERROR={}",
					find, result.getExitCode(), result.getStdout(),
					result.getStderr());
		}
		// Directory names are rewritten with the same batch after file contents.
		return applyCacheItemsOnDirName(rootDir, cache);
	}

	private File applyCacheItemsOnDirName(File rootDir,
			Map<String, String> cache) throws AnonymizationException {
		Find find = new Find(rootDir);
		// Only directories up to two levels below rootDir are considered for renaming.
		find.setMaxDepth(2);
		find.setType(Type.DIRECTORY);
		Result result = null;
		try {
			result = find.execute();
		} catch (CommandExecutionException e) {
			throw new AnonymizationException(e);
		}
		if (result != null && result.getExitCode() != 0) {
			logger.warn(
					"Execution of command '{}' returned exitCode={}. STDOUT={}, STDERROR={}",
					find, result.getExitCode(), result.getStdout(),
					result.getStderr());

		}
		String[] paths = StringUtils.split(result.getStdout(), "\n");
		// Paths are taken relative to rootDir's parent so that rootDir's own name is included and
		// can be renamed.
		String parentDir = rootDir.getParentFile().getAbsolutePath();
		for (String path : paths) {
			String subPath = path.substring(parentDir.length());
			String newPath = subPath;
			for (String key : cache.keySet()) {
				newPath = newPath.replace(key, cache.get(key));
			}
			if (!subPath.equals(newPath)) {
				// path changed
				String[] subPaths = StringUtils.split(subPath, File.separator);
				String[] newPaths = StringUtils.split(newPath, File.separator);
				File parent = new File(parentDir);
				// Walks segment by segment from the parent; a segment whose new name already
				// exists, because an earlier path renamed it, is skipped and the walk continues
				// under the new name. With parent /tmp and "a" mapped to "z", "/hst_a/x" renames
				// /tmp/hst_a to /tmp/hst_z and leaves x alone.
				for (int i = 0; i < Math.min(subPaths.length, newPaths.length); i++) {
					File newRenamedPath = new File(parent, newPaths[i]);
					if (!newRenamedPath.exists()) {
						File pathToRename = new File(parent, subPaths[i]);
						if (pathToRename.getAbsolutePath().equals(
								rootDir.getAbsolutePath())) {
							// Tracks the root's new name so the caller keeps working with the
							// renamed folder.
							rootDir = newRenamedPath;
						}
						pathToRename.renameTo(newRenamedPath);
					}
					parent = newRenamedPath;
				}
			}
		}
		return rootDir;
	}

	private void applyPropertyRule(File rootDir, PatternRule rule)
			throws AnonymizationException {
		// Non-property rules return here, so applyRules can pass any rule.
		if (!isPropertyRule(rule)) {
			return;
		}
		Find find = new Find(rootDir);
		find.setName(rule.getPathPattern());
		find.setType(Type.FILE);
		logger.trace("Executing command: {} ", find);
		Result result = null;
		try {
			result = find.execute();
		} catch (CommandExecutionException e) {
			throw new AnonymizationException(e);
		}
		if (result != null && result.getExitCode() != 0) {
			logger.warn(
					"Execution of command '{}' returned exitCode={}. STDOUT={}, STDERROR={}",
					find, result.getExitCode(), result.getStdout(),
					result.getStderr());

		}
		// Each found file is processed in memory, and excluded paths are skipped.
		String[] paths = StringUtils.split(result.getStdout(), "\n");
		for (String path : paths) {
			if (rule.isExcluded(path)) {
				logger.debug("Path {} is excluded by {} rule", path,
						rule.getName());
				continue;
			}
			String content = null;
			try {
				content = FileUtils.readFileToString(new File(path));
			} catch (IOException e) {
				logger.error("Failed to apply operation rule. {}.",
						e.getMessage());
				throw new AnonymizationException(e);
			}
			// Maps each original match, or the whole property block, to its replacement.
			Map<String, String> matches = applyGroupPattern(content, rule);

			String newContent = content;
			for (String key : matches.keySet()) {
				String value = matches.get(key);
				logger.trace("inmemoryReplaceAll({}, {})", key, value);
				newContent = newContent.replace(key, value);
			}
			// A file is rewritten only when its content changed.
			if (!content.equals(newContent)) {
				try {
					FileUtils.write(new File(path), newContent);
				} catch (IOException e) {
					logger.error("Failed to write content. {}.", e.getMessage());
					throw new AnonymizationException(e);
				}
			}
		}

	}

	/**
	 * For each match, a pattern without groups replaces the whole match, while a pattern with
	 * groups replaces each non-null group separately. The text is trimmed before masking, but the
	 * key keeps the untrimmed match.
	 */
	private Map<String, String> applyGroupPattern(String content, PatternRule rule) {
		if(content == null ) {
			return Collections.emptyMap();
		}
		Pattern pattern = rule.getPattern();
		Matcher matcher = pattern.matcher(content);
		Map<String, String> result = new HashMap<String, String>();
		while (matcher.find()) {

			if (matcher.groupCount() == 0) {
				String group = matcher.group();
				String text = getReplaceValue(rule.getKeyType(), group.trim(),
						rule.getReplaceValue());
				String[] keyValue = handleApplyGroupPatternKeyValue(pattern.pattern(), content, group, text);
				result.put(keyValue[0], keyValue[1]);
			} else {
				for (int i = 0; i < matcher.groupCount(); i++) {
					String group = matcher.group(i + 1);
					if (group == null) {
						continue;
					}
					String text = getReplaceValue(rule.getKeyType(),
							group.trim(), rule.getReplaceValue());
					String[] keyValue = handleApplyGroupPatternKeyValue(pattern.pattern(), content, group, text);
					result.put(keyValue[0], keyValue[1]);
				}
			}
		}
		return result;
	}
	
	
	//if final key pair needs to be generated on some computation.
	private String[] handleApplyGroupPatternKeyValue(String patternStr, String content, String key, String value) {
		// Only property REPLACE rules, whose pattern starts with "<property>", need the whole
		// block rewritten.
		if(!patternStr.startsWith("<property>")) {
			return new String[]{key, value};
		}
		// Drops the <value>…</value> part of the regex and wraps the rest in a group so it matches
		// the property block by name alone. The key becomes that block, and the value becomes the
		// same block with its <value> element replaced. Only the first such block in the content
		// is used.
		String newPattern = "(" + patternStr.replaceAll(REPLACE_PROPERTY_VALUE_PATTERN,"")+")";
		Pattern pattern = Pattern.compile(newPattern);
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			if (matcher.groupCount() > 0) {
				String group = matcher.group(1);
				String with = "<value>"+value+"</value>";
				// quoteReplacement keeps "$" and "\" in the value literal.
				value = group.replaceAll(REPLACE_PROPERTY_VALUE_PATTERN, Matcher.quoteReplacement(with));
				key = group;
			}
		}
		return new String[]{key, value};
	}

	private Map<String, String> getCache(KeyType keyType) {
		// A missing KeyType or a masker without a cache yields an empty map, so callers need no
		// null checks.
		Map<String, String> cache = getCache().get(keyType);
		if (cache == null) {
			cache = Collections.emptyMap();
		}
		return cache;
	}

	private Map<KeyType, Map<String, String>> getCache() {
		Masker masker = rules.getMasker();
		Map<KeyType, Map<String, String>> cache = null;
		if (masker instanceof CacheableMasker) {
			cache = ((CacheableMasker) masker).getCache();
		} else {
			cache = Collections.emptyMap();
		}
		return cache;
	}
	
	/**
	 * Only a CacheableMasker has caches to clear here.
	 */
	private void clearCache() {
		Masker masker = rules.getMasker();
		if (masker instanceof CacheableMasker) {
			((CacheableMasker) masker).clearCache(KeyType.SHARED);
			((CacheableMasker) masker).clearCache(KeyType.PRIVATE);
		}
	}
	
	
	private boolean isPropertyRule(PatternRule rule) {
		// String.valueOf turns a null pattern into "null", so a rule without a pattern is not a
		// property rule.
		String pattern = String.valueOf(rule.getPattern());
		if (pattern.startsWith("<property>")
				|| pattern.startsWith("(<property>")) {
			return true;
		}
		return false;

	}

	private Operation getPropertyRuleOperation(PatternRule rule) {
		String pattern = String.valueOf(rule.getPattern());
		// A leading "<property>" means REPLACE and a leading group "(<property>" means DELETE;
		// anything else is not a property rule.
		if (pattern.startsWith("<property>")) {
			return Operation.REPLACE;
		}
		if (pattern.startsWith("(<property>")) {
			return Operation.DELETE;
		}
		return null;
	}

	private String getReplaceValue(KeyType keyType, String matchValue,
			String replaceValue) {
		String text = replaceValue;
		// A fixed replacement wins; otherwise the masker masks or unmasks depending on the mode.
		if (text == null) {
			if (masking) {
				text = rules.getMasker().mask(keyType, matchValue);
			} else {
				text = rules.getMasker().unmask(keyType, matchValue);
			}
		}
		return text;
	}

	private void executeAndMaskKeys(Command command, PatternRule rule,
			String replaceValue) throws AnonymizationException {
		logger.trace("Executing command: {} ", command);
		Result result = null;
		try {
			result = command.execute();
		} catch (CommandExecutionException e) {
			throw new AnonymizationException(e);
		}
		// A nonzero exit skips this rule without an error; grep returns 1 when nothing matched.
		if (result.getExitCode() != 0) {
			logger.warn(
					"Execution of command '{}' returned exitCode={}. STDOUT={}, STDERROR={}",
					command, result.getExitCode(), result.getStdout(),
					result.getStderr());
			return;
		}
		// Splits on whitespace, so each token of the output becomes a separate key.
		String[] keys = StringUtils.split(result.getStdout());
		String rootDir = command.getBasePath().getAbsolutePath();
		keys = filterExcluded(rootDir, rule, keys);
		for (String key : keys) {
			// The extract pattern narrows a token to its captured part; if it doesn't match, the
			// whole token is kept.
			if (rule.getExtract() != null) {
				String group = findPatternMatchGroupValue(key,
						rule.getExtract());
				if (!StringUtils.isEmpty(group)) {
					key = group;
				}
			}
			// Keys the masker filters out are left as they are.
			if (!rules.getMasker().isFiltered(key)) {
				if (StringUtils.isEmpty(replaceValue)) {
					// called for its effect on the masker's cache
					getReplaceValue(rule.getKeyType(), key, null);
				} else {
					logger.debug("Static value replacement for {} with value {}.", key, replaceValue);
					staticCache.put(key, replaceValue);
				}
			}
		}
	}

	private String[] filterExcluded(String rootDir, PatternRule rule,
			String[] lines) {
		// The Set removes duplicate keys.
		Set<String> result = new HashSet<String>();
		if (!rule.hasExcludes()) {
			result.addAll(Arrays.asList(lines));
			return result.toArray(new String[result.size()]);
		}
		String prevLine = null;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] // starts with root dir
					.startsWith(rootDir)) {
				int index = lines[i].indexOf(":");
				String file = lines[i].substring(0, index);

				if (rule.isExcluded(file)) {
					logger.debug("Path {} is excluded in rule {}.", lines[i],
							rule.getName());
					prevLine = null;
				} else {
					prevLine = lines[i];
					String match = lines[i].substring(index + 1);
					if (!StringUtils.isEmpty(match)) {
						result.add(match);
					}

				}
			} else {
				if (prevLine != null) {
					result.add(lines[i]);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private String findPatternMatchGroupValue(String content, Pattern groupPattern) {
		// Returns group 1 when the pattern has groups and the whole match otherwise; null for
		// empty input, no pattern or no match.
		if (StringUtils.isEmpty(content) || groupPattern == null) {
			return null;
		}
		Matcher matcher = groupPattern.matcher(content);
		if (matcher.find()) {
			if (matcher.groupCount() == 0) {
				return matcher.group();
			}
			return matcher.group(1);

		}

		return null;
	}

	private File getFinalArchive(File inputBundle, File outputBundle) throws AnonymizationException {
		// A null finalArchive means the input's folder, a directory means inside it, and anything
		// else is the exact file, with its parent directories created.
		File bundle = this.finalArchive;
		if (this.finalArchive == null || this.finalArchive.isDirectory()) {
			File outputFolder = (this.finalArchive == null) ? inputBundle
					.getParentFile() : this.finalArchive;
			String ext = FilenameUtils.getExtension(outputBundle.getName());
			String bundleName = FilenameUtils.getBaseName(outputBundle
					.getName());
			// The suffix is added only when the output has the input's name, meaning nothing was
			// repacked: "b.tgz" becomes "b.anon.tgz", while an output "b.anon.tgz" keeps base
			// "b.anon" plus "tgz".
			if (inputBundle.getName().equals(outputBundle.getName())) {
				bundleName = bundleName + (masking?".anon.":".unanon.") + ext;
			} else {
				bundleName = bundleName + "." + ext;
			}
			bundle = new File(outputFolder, bundleName);
		} else {
			if (this.finalArchive.getParentFile() != null
					&& !this.finalArchive.getParentFile().exists()) {
				this.finalArchive.getParentFile().mkdirs();
			}
		}

		// Copies rather than moves, so the repacked file beside the input stays in place.
		if (!bundle.getAbsoluteFile().equals(outputBundle.getAbsoluteFile())) {
			try {
				FileUtils.copyFile(outputBundle, bundle);
			} catch (IOException e) {
				logger.error(
						"Failed to move the output bundle {}. Reason: {}",
						outputBundle.getAbsolutePath(), e.getMessage());
				throw new AnonymizationException(e);
			}
		}
		return bundle;
	}

	/**
	 * Only markers present in the properties replace the defaults; absent keys keep them.
	 */
	private void loadMarkers(Map<KeyType, String> markers, Properties properties){
		if (properties.containsKey(Configuration.SHARED_MARKER)) {
			String markerValue = properties
					.getProperty(Configuration.SHARED_MARKER);

			markers.put(KeyType.SHARED, markerValue);
		}
		if (properties.containsKey(Configuration.PRIVATE_MARKER)) {
			String markerValue = properties
					.getProperty(Configuration.PRIVATE_MARKER);

			markers.put(KeyType.PRIVATE, markerValue);
		}
		
	}
	/**
	 * Check if node is already anonymized
	 * @param node node-folder
	 * @return true if node is already anonymized
	 */
	protected boolean isAnonymized(File node, Properties properties) {
		// Either the agent flag or a non-empty dictionary file counts as anonymized.
		String enabledKey = "security.anonymization.enabled";
		if ("true".equalsIgnoreCase(properties.getProperty(enabledKey))) {
			return true;
		}
		File dictionary = new File(node, DATA_DICTIONARY);
		if(dictionary.exists() && dictionary.isFile() && dictionary.length() > 0) {
			return true;
		}
		
		return false;
	}

	protected void saveDataDictionary(File bundleDir, Masker masker) {
		// The dictionary is written only when masking; a failure is logged and not rethrown.
		if (!masking) {
			return;
		}
		try {
			masker.saveDictionary(new File(bundleDir, DATA_DICTIONARY));
		} catch (IOException e) {
			logger.error("Failed to save data dictionary. {}", e.getMessage());
		}

	}

	/**
	 * Returns true only after a successful load; it returns false when masking, when the file is
	 * absent, or on an IO error, and anonymizeFolder then adds the marker rule.
	 */
	protected boolean loadDataDictionary(File bundleDir, Masker masker) {
		if (masking) {
			return false;
		}
		File dictionaryFile = new File(bundleDir, DATA_DICTIONARY);
		if (!dictionaryFile.exists()) {
			logger.warn("Dictionary file doesn't exists in the bundle.");
			return false;
		}

		try {
			masker.loadDictionary(dictionaryFile);
		} catch (IOException e) {
			logger.error("Failed to load data dictionary. {}", e.getMessage());
			return false;
		}
		return true;

	}

	/**
	 * Load Hst-Agent properties
	 * @param rootFolder folder containing service files
	 * @return Properties from 'hst-agent.ini'
	 */
	protected Properties loadAgentProperties(final File rootFolder) {
		// A missing file yields empty properties, so the default markers apply and only a
		// dictionary can mark the node anonymized.
		File agentConfig = new File(rootFolder, "services/HST/conf/hst-agent.ini");
		if (!agentConfig.exists()) {
			return new Properties();
		}
		return Configuration.readConfig(agentConfig
				.getAbsolutePath());
	}

	/**
	 * Lists nodes folders
	 * @param folder root folder
	 * @return list of node folders
	 * @throws AnonymizationException
	 */
	private File[] listNodes(File folder) throws AnonymizationException {
		String[] folders = folder.list(DIRECTORY_FILTER);
		// A folder without subdirectories is itself a node.
		if (folders.length == 0) {
			return new File[] { folder };
		}
		int count = 0;
		for (String fname : folders) {
			// When both "services" and "os" are present, the folder is a single node; otherwise
			// every child is a node, including files, which anonymizeFolder ignores unless they
			// are .tgz.
			if (fname.equals("services") || fname.equals("os")) {
				count++;
			}
		}
		if (count > 1) {
			// if more than one
			return new File[] { folder };
		}
		return folder.listFiles();
	}

	public static void main(String[] args) throws Exception {

		// Builds rules with a masker whose crypto reverses and prints text, adds an IP rule, two
		// property rules and a directory-name rule with enabled set to false, then runs only
		// processRules on a folder and prints the caches, so no file is rewritten.
		Configuration config = new Configuration();
		Rules rules = new Rules(new BundleMasker(config, KeyType.SHARED,
				new Crypto() {

					@Override
					public String encrypt(String plainText) {
						System.out.println("Encrypt :  " + plainText);
						return new StringBuilder(plainText).reverse()
								.toString();
					}

					@Override
					public String decrypt(String cipherText) {
						System.out.println("Decrypt :  " + cipherText);
						return new StringBuilder(cipherText).reverse()
								.toString();
					}
				}));
		// Captures a dotted quad bounded by a space, colon or slash on each side; group 1 leaves
		// out the delimiters.
		rules.addRule(new PatternRule(
				"ip",
				KeyType.SHARED,
				null,
				"[ :\\/]((?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))[ :\\/]"));
		RuleDef def = new RuleDef();
		def.setName("xml_test");
		def.setOperation(RuleDef.Operation.REPLACE);
		def.setPath("core-site.xml");
		def.setProperty("fs.defaultFS");
		def.setShared(true);
		def.setEnabled(false);
		rules.addRule(Rules.createRule(def));

		def = new RuleDef();
		def.setName("xml_test_delete");
		def.setOperation(RuleDef.Operation.DELETE);
		def.setPath("core-site.xml");
		def.setProperty("fs.trash.interval");
		def.setShared(true);
		def.setEnabled(false);
		rules.addRule(Rules.createRule(def));
		
		
		def = new RuleDef();
		def.setPattern("hst_([A-Za-z0-9\\., -]+)_([A-Za-z0-9\\., -]+)_.*");
		def.setName("dir_name_test");
		def.setShared(true);
		def.setEnabled(false);
		rules.addRule(Rules.createRule(def));
		

		BundleAnonymizer anonymizer = new BundleAnonymizer(true, rules);

		File root = new File(
				"/tmp/hst_examplecorp_samplecluster_000003_2015-05-01_17-18-10");
		anonymizer.processRules(root);

		System.out.println("CACHE: " + anonymizer.getCache());

	}

}

/*
 * Replaces each cached original text with its cached translation, either in a string or in place
 * in a file, ignoring patterns and paths. Keys come from all key types of a CacheableMasker's
 * cache, ordered longest first; any other masker yields no keys, so nothing changes. Files under
 * 10 MiB are rewritten in memory with literal regex replacement, and larger ones are edited by
 * running sed once per key.
 */
package com.welridor.smartsense.anonymization.rules;

import com.welridor.smartsense.anonymization.KeyType;
import com.welridor.smartsense.anonymization.masking.CacheableMasker;
import com.welridor.smartsense.anonymization.masking.Masker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class is a concrete search and replace rule specialized for bulk replacing. 
 * Unlike other rules, this class does not use match pattern and path pattern.  It
 * operates on the entire raw bin data.
 * 
 * The caller may supply a content buffer or a File object.  For large content, a file
 * is the appropriate choice.  
 * 
 */
public class ReplaceRule extends AbstractRule {
	
	/*
	 * 10M max file size for in-memory replacement processing.
	 * Any larger file will be processed by calling external process like sed.
	 */
	private static final long MAX_MEMORY_REPLACEMENT_SIZE = 10 * 1024 * 1024;
	
	/**
	 * Every instance has the same rule name, whatever its key type.
	 */
	private static final String REPLACE_RULE = "replace_rule";
	private static final Logger logger = LoggerFactory.getLogger(ReplaceRule.class);

	public ReplaceRule(KeyType keyType) {
		super(REPLACE_RULE, keyType);
	}
	
	@Override
	public String apply(Masker masker, String path, String content, boolean mask) throws RuleException {

		// With no path, only the given content is processed.
		if (path == null) {
			return apply(masker, content, mask);
		}
	
		File fpath = new File(path);
		if (!fpath.exists() || !fpath.isFile()) {
			throw new RuleException("Invalid file " + fpath);
		}

		// The file is rewritten in place before the content string, if any, gets the same
		// replacements.
		apply(masker, fpath, mask);

		return content != null ? apply(masker, content, mask) : null;
	}
	
	public void apply(Masker masker, File file, boolean mask) throws RuleException {

		if (file == null || !file.exists()) {
			throw new RuleException("Invalid file to mask/unmask.");
		}

		List<String> keys = getCachedKeys(masker);
		// The file's current length decides the method: 10 MiB or more goes to sed.
		if (file.length() < MAX_MEMORY_REPLACEMENT_SIZE) {
			inmemoryReplaceAll(masker, file, keys, mask);
		} else {
			externalReplaceAll(masker, file, keys, mask);
		}
	}

	public String apply(Masker masker, String originalContent, boolean mask) throws RuleException {
				
		List<String> keys = getCachedKeys(masker);
		String content = originalContent;
		for (String key : keys) {
			String value = getCached(masker, key, mask);
			// The key is quoted and the value escaped so both are literal; a value containing $1
			// or a backslash is inserted as written.
			content = content.replaceAll(escapeRegEx(key), Matcher.quoteReplacement(value));
		}
		
		return content;
	}
							
	private List<String> getCachedKeys(Masker masker) {

		Map<KeyType, Map<String, String>> cache = getCache(masker);
		List<String> keys = new ArrayList<>();
		for (KeyType keyType : cache.keySet()) {
			Map<String, String> keyTypeCache = cache.get(keyType);
			if (keyTypeCache != null) {
				keys.addAll(keyTypeCache.keySet());
			}
		}
		
		//sort keys in descending order of length for accurate replacement
		//otherwise recursive replacement can't be avoided
		Collections.sort(keys, new Comparator<String>(){
			// Ties keep their insertion order because Collections.sort is stable. For example,
			// with ab→X and abc→Y on the text abc, replacing ab first gives Xc, and abc is never
			// replaced, so abc must go first.
			@Override
			public int compare(String key1, String key2) {
				if(key1.length()>key2.length()){
					return -1;
				}else if(key1.length()<key2.length()){
					return 1;
				}else{
					return 0;
				}
			}		
		});
		return keys;
	}

	private void inmemoryReplaceAll(Masker masker, File path, Collection<String> keys, boolean mask) throws RuleException {
		
		try {
			// Reads and writes use the platform default charset, and the file is written back only
			// when a replacement changed it.
			String originalContent = FileUtils.readFileToString(path);
			String content = originalContent;
			for (String key : keys) {
				String value = getCached(masker, key, mask);
				logger.trace("inmemoryReplaceAll({}, {})", key, value);
				content = content.replaceAll(escapeRegEx(key), Matcher.quoteReplacement(value));
			}
			
			if (!originalContent.equals(content)) {
				FileUtils.write(path, content);
			}

		} catch (IOException e) {
			// I/O errors are logged and swallowed, so the caller sees no failure and the file may
			// be unchanged.
			logger.error("Failed to encrypt/decrypt content of file {}. ERROR: {}", path, e.getMessage());
		}
	}

	private void externalReplaceAll(Masker masker, File path, Collection<String> keys, boolean mask) throws RuleException {
				
		for (String key : keys) {
			String value = getCached(masker, key, mask);
			// Arguments are passed to sed directly, without a shell in between.
			String script = String.format("s/%s/%s/g", escapeSedPattern(key), escapeSedReplacement(value));
			String[] command;
			// BSD sed on macOS takes the backup suffix as a separate argument, here empty, while
			// GNU sed on Linux accepts -i alone. Any other system throws on the first key.
			if (SystemUtils.IS_OS_MAC) {
				command = new String[] { "sed", "-i", "", script, path.getPath() };
			} else if (SystemUtils.IS_OS_LINUX) {
				command = new String[] { "sed", "-i", script, path.getPath() };
			} else {
				throw new RuleException("Unsupported Operating system."); 
			}

			// A failed sed for one key is logged, and the loop moves on to the next key.
			try {
				execute(command);
			} catch (IOException e) {
				logger.error("Failed to mask/unmask data {}", e.getMessage());
			} catch (InterruptedException e) {
				logger.error("Failed to mask/unmask data {}", e.getMessage());
			}
		}		
	}

	/**
	 * Escapes the basic regex metacharacters and the / delimiter, and writes newlines as \n; for
	 * example, a.b/c becomes a\.b\/c.
	 */
	private String escapeSedPattern(String text) {
		StringBuilder builder = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\n') {
				builder.append("\\n");
				continue;
			}
			if ("\\/.*[^$".indexOf(c) >= 0) {
				builder.append('\\');
			}
			builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * Backslash-escapes \, the / delimiter, & (the whole match in sed) and newline, so sed inserts
	 * the value literally.
	 */
	private String escapeSedReplacement(String text) {
		StringBuilder builder = new StringBuilder();
		for (char c : text.toCharArray()) {
			if ("\\/&\n".indexOf(c) >= 0) {
				builder.append('\\');
			}
			builder.append(c);
		}
		return builder.toString();
	}

	private int execute(String... command) throws IOException, InterruptedException {

		ProcessBuilder builder = new ProcessBuilder(command);
		
		Process process = builder.start();
		// Waits for the process to exit, then reads both streams and logs them when the exit code,
		// which is also returned, is non-zero.
		process.waitFor();
		
		String stdout = streamToString(process.getInputStream());
		String stderr = streamToString(process.getErrorStream());
		int exitCode = process.exitValue();
		if (exitCode != 0) {
			logger.warn("Execution of command {} returned {}.  stdout={}, stderror={}", command, exitCode, stdout, stderr);
		}
		
		return exitCode;
	}
	
	private String streamToString(InputStream inputStream) throws IOException {
	    InputStreamReader isr = new InputStreamReader(inputStream);
	    BufferedReader reader = new BufferedReader(isr);
	    StringBuilder builder = new StringBuilder();
	    String line = reader.readLine();
	    while (line != null) {
	        // Every line, including the last, ends with the system line separator.
	        builder.append(line).append(System.lineSeparator());
	        line = reader.readLine();
	    }
	    
	    return builder.toString();
	}
	
	/**
	 * Returns the first translation found across key types, in the cache map's iteration order.
	 * The mask flag matters only in the fallback, where masking calls mask and unmasking
	 * translates SHARED text only and returns other text unchanged.
	 */
	private String getCached(Masker masker, String key, boolean mask) throws RuleException {
			
		Map<KeyType, Map<String, String>> cache = getCache(masker);
		for (KeyType keyType : cache.keySet()) {

			Map<String, String> keyTypeCache = cache.get(keyType);
			if (keyTypeCache != null && keyTypeCache.containsKey(key)) {
				return keyTypeCache.get(key);
			}
		} 
		
		return super.apply(masker, null, key, mask);
	}
	
	private Map<KeyType, Map<String, String>> getCache(Masker masker) {
		
		Map<KeyType, Map<String, String>> cache;
		// Only a CacheableMasker has a cache to read; for any other masker the empty map leaves no
		// keys to replace.
		if (masker instanceof CacheableMasker) {
			cache = ((CacheableMasker)masker).getCache();
		} else {
			cache = Collections.emptyMap();
		}
		
		return cache;
	}

	/*
	 * RegEx expression based replaceAll compiles the text into Pattern.
	 * We have to quote the text to work correctly.
	 */
	private String escapeRegEx(String expr) {
	
		if (expr == null) {
			return expr;
		}		
		
		return Pattern.quote(expr);
	}
}

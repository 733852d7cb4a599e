package com.welridor.smartsense.anonymization.rules;

import com.welridor.smartsense.anonymization.KeyType;
import com.welridor.smartsense.anonymization.masking.CacheableMasker;
import com.welridor.smartsense.anonymization.masking.Masker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class is a concrete match/replace rule with configurable pattern, path pattern,
 * and/or value, excludes and extract mechanism.
 * </br>
 * A rule and its data is defined by {@link RuleDef} object extracted from configuration.
 * </br>
 * If a value is not defined in the rule, the underlying engine {{@link Masker}} is used - which 
 * depending on the {@link KeyType} defined by the rule and scanning (aka masking or un-masking).
 * Otherwise, the processed line is replaced by the predefined value.
 * 
 */
public class PatternRule extends AbstractRule {
	private static final Logger logger = LoggerFactory.getLogger(PatternRule.class);

	private final String pathPattern;
	private final Pattern pattern;
	private final String replaceValue;
	private final List<String> excludes;
	private final Pattern extract;
		
	public PatternRule(String name, KeyType keyType, String pathPattern, String regex) {
		this(name, keyType, pathPattern, regex, null);
	}

	public PatternRule(String name, KeyType keyType, String pathPattern, String regex, String extract) {
		this(name, keyType, pathPattern, regex, extract, null, null);
	}

	public PatternRule(String name, KeyType keyType, String pathPattern, String regex, String extract, String replaceValue, List<String> excludes) {
		super(name, keyType);
		this.pathPattern = pathPattern;
		this.pattern = regex != null ? Pattern.compile(regex) : null;
		this.replaceValue = replaceValue;
		this.excludes = excludes;
		this.extract = extract != null ? Pattern.compile(extract) : null;
	}
	
	/**
	 * A shared definition maps to SHARED and anything else to PRIVATE. getPattern must be
	 * non-null, since Pattern.compile rejects null.
	 */
	public PatternRule(RuleDef definition) {
		super(definition.getName(), definition.isShared() ? KeyType.SHARED : KeyType.PRIVATE);
		this.pathPattern = definition.getPath();
		this.pattern = Pattern.compile(definition.getPattern());
		this.replaceValue = definition.getValue();
		this.excludes = definition.getExcludes();
		this.extract = definition.getExtract() != null ? Pattern.compile(definition.getExtract()) : null;
	}
	
	@Override
	public String apply(Masker masker, String path, String content, boolean mask) throws RuleException {
		
		// Skip this rule if the content to match against is not intended for this rule.
		if (pathPattern != null && path != null && !path.matches(pathPattern)) {
			return content;
		}		
		
		if (content == null) {
			logger.warn("Invalid content found to apply rule pattern {}", pattern.pattern());
			return content;
		}

		// Maps each matched text to its replacement.
		Map<String, String> matches = applyPattern(masker, path, content, mask);	
		
		// Nothing left to do.
    	if (skipReplaceMatches(masker, matches)) {
    		return content;
    	}
    	
    	return replaceAll(content, matches);
	}

	public String getPathPattern() {
		return pathPattern;
	}
	
	public Pattern getPattern() {
		return pattern;
	}

	public Pattern getExtract() {
		return extract;
	}
	
	public String getReplaceValue() {
		return replaceValue;
	}
	
	public boolean hasExcludes() {
		return (excludes != null && !excludes.isEmpty());
	}	

	/**
	 * Each exclude is a whole-path regex, and the first match wins. The path must be non-null when
	 * excludes exist.
	 */
	public boolean isExcluded(String path) {
		
		if (excludes == null || excludes.isEmpty()) {
			return false;
		}
		
		for (String exclude : excludes) {
			if (path.matches(exclude)) {
				return true;
			}
		}
		
		return false;
	}

    protected boolean skipReplaceMatches(Masker masker, Map<String, String> matches) {

		return matches.isEmpty() || (masker instanceof CacheableMasker); 
	}
	
	/**
	 * Keys are used as regexes and values as replacement strings, so characters such as $ and \
	 * keep their regex meaning. The map is iterated in HashMap order.
	 */
	protected String replaceAll(String input, Map<String, String> matches) {
		
    	String content = input;
    	for (String key : matches.keySet()) {
    		content = content.replaceAll(key, matches.get(key));
    	}
    	
    	return content;
	}
	
	private Map<String, String> applyPattern(Masker masker, String path, String content, boolean mask) throws RuleException {
		
		Map<String, String> result = new HashMap<>();
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {

			// Without capture groups, the whole match is the key. Otherwise each non-null group is
			// a key and the whole match is not: "host=(\w+)" on "host=abc" yields "abc".
			if (matcher.groupCount() == 0) {				
				String group = matcher.group();
				String text = getReplaceValue(masker, path, group, mask);
				result.put(group, text);
				logger.trace("match({},{}): group={} with text={}", matcher.start(), matcher.end(), group, text);
			} else {
				for (int i=0; i < matcher.groupCount(); i++) {					
					String group = matcher.group(i + 1);
					if (group == null) {
						continue;
					}
					String text = getReplaceValue(masker, path, group, mask);
					result.put(group, text);
					logger.trace("match: group={} with text={}", group, text);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A fixed replacement value wins. Otherwise the text is masked or unmasked with this rule's
	 * key type.
	 */
	private String getReplaceValue(Masker masker, String path, String key, boolean mask) throws RuleException {
		
		String text = this.replaceValue;
		if (this.replaceValue == null) {
			 text = super.apply(masker, path, key, mask);
		}
		
		return text;
	}
}

/*
 * Builds and runs an ordered chain of text-rewriting rules that mask or delete values in
 * configuration content. Rule definitions are read as JSON from a file path or a classpath
 * resource, normalized, and turned into PatternRule instances. Each rule's regex either comes
 * straight from the definition or is generated from a property name and the target file's
 * extension (.xml or .properties). A pattern-keyed table can swap in a predefined PatternRule
 * subclass. At apply time the stored rules run in insertion order, then one ReplaceRule per
 * KeyType, each receiving the shared Masker and the previous rule's output.
 */
package com.welridor.smartsense.anonymization.rules;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welridor.smartsense.anonymization.Configuration;
import com.welridor.smartsense.anonymization.KeyType;
import com.welridor.smartsense.anonymization.masking.BundleMasker;
import com.welridor.smartsense.anonymization.masking.Masker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rules {
	private static final Logger logger = LoggerFactory.getLogger(Rules.class);
	/**
	 * Characters that escapeRegexChars prefixes with a backslash so a property name is matched
	 * literally.
	 */
	private static final String REGEX_ESCAPE_CHARS = "/\\.[]{}()*+?^$|";
	/**
	 * %s takes the escaped property name; group 1 captures the printable text between the value
	 * tags, and the lazy tail runs to the closing property tag.
	 */
	private static final String REPLACE_XML_PROPERTY_PATTERN = "<property>[\r\n ]*?<name>[\r\n ]*?%s[\r\n]*?<\\/name>[\r\n ]*?<value>([\\p{Print}]*)<\\/value>[\\S\\s]*?<\\/property>";
	/**
	 * Matches key = value with optional spaces around the equals sign; group 1 takes the rest of
	 * the line.
	 */
	private static final String REPLACE_PROPS_PROPERTY_PATTERN = "%s[ ]*=[ ]*(.*)[\n]*?";
	/**
	 * Group 1 spans the whole property block, so deleting it removes name and value together.
	 */
	private static final String DELETE_XML_PROPERTY_PATTERN = "(<property>[\r\n ]*?<name>[\r\n ]*?%s[\r\n]*?<\\/name>[\\S\\s]*?<\\/property>)";
	private static final String DELETE_PROPS_PROPERTY_PATTERN = "(%s[ ]*=.*[\n]*?)";
	private static final String FILE_EXTENSION_XML = ".xml";
	private static final String FILE_EXTENSION_PROPERTIES = ".properties";
	/**
	 * Maps a pattern string to a PatternRule subclass that createRule builds by reflection instead
	 * of a plain PatternRule.
	 */
	private static final Map<String, Class<? extends PatternRule>> PREDEFINED_PATTERNS = new HashMap<String, Class<? extends PatternRule>>();
	/**
	 * Keyed by operation followed by file extension; createPattern builds the same kind of key
	 * from the rule's path.
	 */
	private static final Map<String, String> PATTERN_MAP = new HashMap<String, String>();
	
	static {
		PATTERN_MAP.put(RuleDef.Operation.REPLACE + FILE_EXTENSION_XML, REPLACE_XML_PROPERTY_PATTERN);
		PATTERN_MAP.put(RuleDef.Operation.REPLACE + FILE_EXTENSION_PROPERTIES, REPLACE_PROPS_PROPERTY_PATTERN);
		PATTERN_MAP.put(RuleDef.Operation.DELETE + FILE_EXTENSION_XML, DELETE_XML_PROPERTY_PATTERN);
		PATTERN_MAP.put(RuleDef.Operation.DELETE + FILE_EXTENSION_PROPERTIES, DELETE_PROPS_PROPERTY_PATTERN);

		PREDEFINED_PATTERNS.put(DomainRule.NAME, DomainRule.class);
	}
	
	private final List<Rule> rules = new ArrayList<Rule>();
	private final Masker masker;


	public Rules(Masker masker) {
		this(masker, null);
	}

	/**
	 * Entries of a non-null list are copied into this instance's own list, so later changes to the
	 * caller's list are not seen here.
	 */
	public Rules(Masker masker, List<Rule> rules) {
		this.masker = masker;
		if (rules != null)
			this.rules.addAll(rules);
	}

	public Masker getMasker() {
		return masker;
	}

	public void addRule(Rule rule) {
		this.rules.add(rule);
	}

	public List<Rule> getRules() {
		return Collections.unmodifiableList(rules);
	}

	/**
	 * Each rule receives the previous rule's output, so order matters; with no stored rules the
	 * text comes back unchanged because getRulesToApply yields an empty list.
	 */
	public String apply(String path, String text, boolean isMasking) throws RuleException {
		String content = text;
		List<Rule> rulesToApply = getRulesToApply();
		for (Rule rule : rulesToApply) {
			content = rule.apply(this.masker, path, content, isMasking);
		}
		return content;
	}

	/**
	 * Looks on the file system first and falls back to a classpath resource with the same path.
	 * JSON syntax errors are logged and rethrown as they are, I/O errors are wrapped in
	 * RuntimeException, and the stream is closed in every case.
	 */
	public static List<RuleDef> load(String path) {
		InputStream inputStream = null;
		File fpath = new File(path);
		try {
			if (fpath.exists()) {
				inputStream = new FileInputStream(fpath);

			} else {
				inputStream = Rules.class.getResourceAsStream(path);

			}
			RulesDef rulesDef = new Gson().fromJson(new InputStreamReader(inputStream), RulesDef.class);
			return rulesDef.getRules();
		} catch (JsonSyntaxException e) {
			logger.error("Failed to load rules, json syntax error.", e);
			throw e;
		} catch (IOException e) {
			logger.error("Failed to load rules", e);
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	public static Rules createRules(Configuration config) {
		return createRules(config, true);
	}

	public static Rules createRules(Configuration config, boolean loadRules) {
		Masker masker = new BundleMasker(config);
		if (!loadRules)
			return new Rules(masker);
		return createRules(masker, config.getRulesFile());
	}

	/**
	 * Null or disabled definitions are skipped and a null list gives an empty Rules; a
	 * RuleDefinitionException from createRule stops the whole build.
	 */
	public static Rules createRules(Masker masker, String rulesFile) {
		Rules rules = new Rules(masker);
		List<RuleDef> ruleDefs = load(rulesFile);
		if (ruleDefs == null)
			return rules;
		for (RuleDef ruleDef : ruleDefs) {
			if (ruleDef != null && ruleDef.isEnabled()) {
				Rule rule = createRule(ruleDef);
				if (ruleDef.isEnabled())
					rules.addRule(rule);
			}
		}
		return rules;
	}

	/**
	 * Mutates ruleDef: defaults are filled in first, and for non-predefined rules its pattern is
	 * overwritten with the generated regex.
	 */
	public static Rule createRule(RuleDef ruleDef) {
		logger.debug("Adding rule {}", ruleDef.getName());

		fixRuleDefinition(ruleDef);

		String pattern = createPattern(ruleDef);
		if (pattern == null)
			throw new RuleDefinitionException(ruleDef.getName(), "Invalid pattern.");

		// A pattern equal to DomainRule.NAME selects DomainRule, which receives the definition
		// without setPattern being called.
		Class<? extends PatternRule> predefinedPatternRuleType = PREDEFINED_PATTERNS.get(pattern);
		if (predefinedPatternRuleType != null) {
			return createPredefinedPatternRule(predefinedPatternRuleType, ruleDef);
		}

		ruleDef.setPattern(pattern);
		return new PatternRule(ruleDef);
	}

	/**
	 * Builds a fresh list on each call: stored rules first, then a ReplaceRule for every KeyType,
	 * added only when at least one rule is stored.
	 */
	protected List<Rule> getRulesToApply() {
		if (rules == null || rules.isEmpty())
			return Collections.emptyList();

		List<Rule> rulesToApply = new ArrayList<Rule>(rules);
		for (KeyType keyType : KeyType.values()) {
			rulesToApply.add(new ReplaceRule(keyType));
		}
		return rulesToApply;
	}

	/**
	 * Without a property, the definition's own pattern is used. Otherwise the key is the operation
	 * name plus the path's extension; for example, DELETE with conf/core-site.xml gives
	 * DELETE.xml. A path with no dot appends the whole path, matches none of the four keys, and
	 * raises Unsupported file extension.
	 */
	private static String createPattern(RuleDef ruleDef) {
		String property = ruleDef.getProperty();
		if (property == null) {
			return ruleDef.getPattern();
		}

		RuleDef.Operation operation = ruleDef.getOperation();
		if (RuleDef.Operation.DELETE.equals(operation)) {
			ruleDef.setValue("");
		}

		String path = ruleDef.getPath();
		int index = path.lastIndexOf('.');
		if (index == -1)
			index = 0;
		
		String patternKey = operation.name() + path.substring(index);
		String propertyPattern = PATTERN_MAP.get(patternKey);
		if (propertyPattern == null)
			throw new RuleDefinitionException(ruleDef.getName(), "Unsupported file extension.");
		return String.format(propertyPattern, escapeRegexChars(ruleDef.getProperty()));
	}

	/**
	 * The type needs a public constructor taking RuleDef; any reflection failure is logged and
	 * wrapped in RuntimeException.
	 */
	private static PatternRule createPredefinedPatternRule(Class<? extends PatternRule> type, RuleDef definition) {
		try {
			Constructor<? extends PatternRule> constructor = type.getConstructor(RuleDef.class);
			return constructor.newInstance(definition);
		} catch (Exception e) {
			logger.error("Failed to create instance of type {}. {}", new Object[] { type, e.getMessage() });
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing name gets a random UUID so errors can still name the rule. An empty property is
	 * set to null and forces REPLACE, making the rule pattern-based, while a non-empty property
	 * requires a path. Any explicit value marks the rule shared.
	 */
	private static void fixRuleDefinition(RuleDef ruleDef) {
		if (ruleDef.getName() == null)
			ruleDef.setName(UUID.randomUUID().toString());

		String property = ruleDef.getProperty();
		if (!StringUtils.isEmpty(property)) {
			if (StringUtils.isEmpty(ruleDef.getPath()))
				throw new RuleDefinitionException(ruleDef.getName(), "Property based rules is required to specify valid path.");
		} else {
			ruleDef.setProperty(null);
			ruleDef.setOperation(RuleDef.Operation.REPLACE);
		}
		if (ruleDef.getValue() != null)
			ruleDef.setShared(true);

	}

	/**
	 * For example, fs.default.name becomes fs\.default\.name, so the name is matched literally
	 * inside the property patterns.
	 */
	public static String escapeRegexChars(String str) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char letter = str.charAt(i);
			if (REGEX_ESCAPE_CHARS.indexOf(letter) != -1) {
				ret.append('\\');
			}
			ret.append(letter);
		}
		return ret.toString();
	}
}

/*
 * Builds a regex from this host's fully qualified name, obtained by running hostname -f, that
 * captures each parent domain without its last label. The rule is disabled when no usable name is
 * found. The adjusted definition then goes through the ordinary PatternRule constructor, which
 * sends each captured group to the masker.
 */
package com.welridor.smartsense.anonymization.rules;

import com.welridor.smartsense.commons.shell.CommandExecutor;
import com.welridor.smartsense.commons.shell.Result;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class is a concrete match/replace rule specialized for masking the domain name of 
 * the cluster.
 * 
 */
public class DomainRule extends PatternRule {

	private static final Logger logger = LoggerFactory.getLogger(DomainRule.class);
	public static final String NAME = "$DOMAIN_RULE$";
	
	public DomainRule(RuleDef definition) {
		super(preprocess(definition));
	}

	private static RuleDef preprocess(RuleDef definition) {		
		String pattern = createPattern();
		if (StringUtils.isEmpty(pattern)) {
			definition.setEnabled(false);
		} else {
			definition.setPattern(pattern);	
		}
		
		return definition;
	}

	private static String createPattern() {
		
		String fqdn = execute("hostname -f");
		if (StringUtils.isEmpty(fqdn)) {
			logger.info("Failed to find FQDN for this host.");
			return null;
		}

		String[] parts = StringUtils.split(fqdn, ".");
		// This needs a host label, at least one domain label and a final label; for example, h.y
		// gives null.
		if (parts.length < 3) {
			logger.info("Failed to detect the domain name from FQDN {}", fqdn);
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		
		// Worked case: h.x.y.z gives parts h, x, y, z. Step i=0 joins x and y, and step i=1 joins
		// y, producing (x\.y)\.z|(y)\.z. The host label and the final label stay outside the
		// groups, so only the grouped text reaches the masker.
		for (int i = 0; i < parts.length - 2; i++) {
			
			if (i > 0) {
				builder.append("|");
			}

			String[] subparts = Arrays.copyOfRange(parts, i + 1, parts.length - 1);
			builder.append("(").append(StringUtils.join(subparts, "\\.")).append(")").append("\\.").append(parts[parts.length - 1]);
		}
		
		return builder.toString();
	}

	private static String execute(String command) {
		
		Result result = null;
		try {
			result = CommandExecutor.execute(command.split(" "));
		} catch (IOException e) {
			logger.warn("Failed to execute command '{}'. {}", command, e.getMessage());
		} catch (InterruptedException e) {
			logger.warn("Failed to execute command '{}'. {}", command, e.getMessage());
		}
		
		// Exceptions, a null stdout or a non-zero exit all become an empty string, which
		// createPattern treats as no FQDN.
		if (result == null 
				|| result.getStdout() == null
				|| result.getExitCode() != 0) {
			
			return "";
		} else {
			return result.getStdout().trim();
		}
	}
}

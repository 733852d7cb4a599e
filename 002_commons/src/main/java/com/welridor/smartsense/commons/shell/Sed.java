/*
 * Builds a sed command from literal find/replace pairs. Each addPattern call stores one
 * s/find/replace/g expression, and toString joins them with ; into one script, adds the in-place
 * flag for the current OS when replaceFile is set, and appends the base path as the target.
 */
package com.welridor.smartsense.commons.shell;

import com.welridor.smartsense.commons.util.RegExUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class Sed extends BaseCommand {
    private List<String> patternReplacements = new ArrayList<String>();
    private boolean replaceFile;

    public Sed() {
        this(null);
    }

    public Sed(File basePath) {
        this(basePath, true);
    }

    public Sed(File basePath, boolean replaceFile) {
        super(basePath);
        this.replaceFile = replaceFile;
    }

    public void addPattern(String findStr, String replaceStr) {
        StringBuilder builder = new StringBuilder("s/");
        // Both sides are escaped, so they are taken literally; findStr a.b with replaceStr x/y
        // gives s/a\.b/x\/y/g.
        builder.append(RegExUtil.escapeRegexChars(findStr));
        builder.append("/");
        builder.append(RegExUtil.escapeRegexChars(replaceStr));
        builder.append("/g");

        this.patternReplacements.add(builder.toString());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("sed ");

        if (this.replaceFile) {
            // macOS sed needs an explicit empty backup suffix after -i, while GNU sed on Linux
            // takes -i alone; any other OS throws here.
            if (SystemUtils.IS_OS_MAC)
                builder.append("-i '' '");
            else if (SystemUtils.IS_OS_LINUX)
                builder.append("-i '");
            else
                throw new IllegalArgumentException("Unsupported Operating system.");
        }
        // Throws at build time if addPattern was never called.
        if (patternReplacements.isEmpty())
            throw new RuntimeException("sed doesn't have any pattern replacement.");

        builder.append(StringUtils.join(patternReplacements, ";"));
        builder.append("'");
        if (basePath != null) {
            builder.append(" ");
            builder.append(basePath);
        }
        return builder.toString();
    }
}

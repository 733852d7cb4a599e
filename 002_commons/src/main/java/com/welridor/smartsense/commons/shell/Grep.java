/*
 * Builds a grep command line that, by default, searches recursively with extended regex, prints
 * only the matched text and leaves out file names. Patterns are collected through the add methods
 * and joined into one single-quoted alternation, with the base path as the optional search target.
 */
package com.welridor.smartsense.commons.shell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Grep extends BaseCommand {
    private boolean recursive;
    private boolean regex;
    private boolean matchOnly;
    private boolean showPath;

    private List<String> patterns = new ArrayList<String>();

    public Grep() {
        this(null);
    }

    public Grep(File basePath) {
        this(basePath, true);
    }

    public Grep(File basePath, boolean recursive) {
        super(basePath);
        this.recursive = recursive;
        this.regex = true;
        this.matchOnly = true;
        this.showPath = false;
    }

    /**
     * Only the Pattern's source text is kept; its compile flags are dropped.
     */
    public void addPattern(Pattern pattern) {
        if (pattern != null)
            addPattern(pattern.pattern());
    }

    /**
     * Null and empty strings are skipped, so they never add an empty alternative.
     */
    public void addPattern(String pattern) {
        if (!StringUtils.isEmpty(pattern))
            this.patterns.add(pattern);
    }

    public void addPatterns(List<String> patterns) {
        if (patterns != null)
            this.patterns.addAll(patterns);
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public boolean isRegex() {
        return regex;
    }

    public void setRegex(boolean regex) {
        this.regex = regex;
    }

    public boolean isMatchOnly() {
        return matchOnly;
    }

    public void setMatchOnly(boolean matchOnly) {
        this.matchOnly = matchOnly;
    }

    public boolean isShowPath() {
        return showPath;
    }

    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    /**
     * Stores the given list itself, so later addPattern calls add to that list.
     */
    public void setPatterns(List<String> patterns) {
        this.patterns = patterns;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("grep ");
        // When all four flags have their default values, the options are written as one cluster,
        // -RhoE. Otherwise each flag is added on its own; for example, recursive=false with the
        // rest at default gives " -E -o -h".
        if (this.recursive && this.regex && this.matchOnly && !this.showPath) {
            builder.append(" -RhoE");
        } else {
            if (this.recursive)
                builder.append(" -R");
            if (this.regex)
                builder.append(" -E");
            if (this.matchOnly)
                builder.append(" -o");
            if (!this.showPath)
                builder.append(" -h");
        }

        // The check runs only when the string is built, including through execute, so an empty
        // list fails there, not while patterns are added.
        if (patterns.isEmpty())
            throw new RuntimeException("No patterns set to grep.");

        builder.append(" '");
        // Patterns foo and ba+r become 'foo|ba+r', and -E makes | act as alternation.
        builder.append(StringUtils.join(patterns, "|"));
        builder.append("'");

        // Without a base path, grep is given no file argument and reads standard input.
        if (basePath != null) {
            builder.append(" '");
            builder.append(basePath.getPath().replace("'", "'\\''"));
            builder.append("'");
        }
        return builder.toString();
    }
}

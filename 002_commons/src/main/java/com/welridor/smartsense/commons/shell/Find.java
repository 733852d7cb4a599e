/*
 * Builds a find command line from the base path, an optional -name pattern, a -type letter (files
 * by default), an optional command run through -exec, and an optional -maxdepth;
 * BaseCommand.execute runs the string toString returns.
 */
package com.welridor.smartsense.commons.shell;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public final class Find extends BaseCommand {
    private String name;
    private Type type;
    /**
     * -1 means no limit; toString adds -maxdepth only when the value is above zero, so 0 also
     * leaves it out.
     */
    private int maxDepth = -1;
    private Command execCommand;

    public enum Type {
        /**
         * Each constant's toString gives the letter written after -type.
         */
        FILE("f"), DIRECTORY("d");
        private final String name;

        private Type(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    public Find(File basePath) {
        super(basePath);
        this.type = Type.FILE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public Command getExecCommand() {
        return execCommand;
    }

    public void setExecCommand(Command execCommand) {
        this.execCommand = execCommand;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("find '");
        // Each single quote becomes '\'' (close, escaped quote, reopen), so a path a'b is written
        // as 'a'\''b'.
        builder.append(basePath.getPath().replace("'", "'\\''"));
        builder.append("'");
        if (!StringUtils.isEmpty(name)) {
            builder.append(" -name \"");
            builder.append(name);
            builder.append("\"");
        }
        builder.append(" -type ");
        builder.append(type);
        if (execCommand != null) {
            builder.append(" -exec ");
            // The nested command's text is inlined, and find puts each matched path where {}
            // stands.
            builder.append(execCommand);
            builder.append(" {} \\;");
        }
        if (this.maxDepth > 0) {
            builder.append(" -maxdepth ");
            builder.append(this.maxDepth);
        }
        return builder.toString();
    }
}

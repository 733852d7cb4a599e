/*
 * Accumulates error and warning texts for one history action and keeps a summary message in step
 * with them. Each add recomputes the message, and errors take precedence: once any error exists
 * the message names errors, whatever warnings arrive later.
 */
package com.welridor.support.tools.server.state;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class RecommendationHistoryValidationResult {

    private static final String STD_ERROR_MESSAGE =
            "Found one or more error(s), cannot %s recommendations until all errors are fixed.";
    private static final String STD_WARNING_MESSAGE =
            "Found one or more warnings(s), %s recommendations might cause some side effects.";

    private final RecommendationHistoryAction action;

    private Collection<String> errors;

    private Collection<String> warnings;

    private String message;

    public RecommendationHistoryValidationResult(RecommendationHistoryAction action) {
        this.action = action;
    }

    public RecommendationHistoryAction getAction() {
        return action;
    }

    public Collection<String> getErrors() {
        return errors;
    }

    public Collection<String> getWarnings() {
        return warnings;
    }

    /**
     * Null or empty text is ignored without touching the message. The set is created on first use,
     * so getErrors returns null rather than an empty set until a real error arrives, and duplicate
     * texts collapse into one entry.
     */
    public void addError(String error) {
        if (StringUtils.isEmpty(error)) {
            return;
        }
        if (errors == null) {
            errors = new HashSet<>();
        }
        errors.add(error);
        updateMessage();
    }

    public void addWarning(String warning) {
        if (StringUtils.isEmpty(warning)) {
            return;
        }
        if (warnings == null) {
            warnings = new HashSet<>();
        }
        warnings.add(warning);
        updateMessage();
    }

    public String getMessage() {
        return message;
    }

    private void updateMessage() {
        if (errors != null) {
            // For APPLY this reads "Found one or more error(s), cannot apply recommendations until
            // all errors are fixed."; the message stays null until the first non-empty add.
            message = String.format(STD_ERROR_MESSAGE, action.name().toLowerCase());
        } else if (warnings != null) {
            message = String.format(STD_WARNING_MESSAGE, action.name().toLowerCase());
        }
    }
}

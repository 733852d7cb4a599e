package com.welridor.support.tools.server.state;

/**
 * Declaration order sets ordinal(), and canTransitionTo depends on it: OPEN < DEFERRED < IGNORED <
 * APPLIED < REVERTED. Reordering the values changes which transitions are allowed.
 */
public enum RecommendationStatus {
    OPEN("Open"),
    DEFERRED("Deferred"),
    IGNORED("Ignored"),
    APPLIED("Applied"),
    REVERTED("Reverted");

    private String name;

    RecommendationStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Outcome of the rules: from APPLIED, only REVERTED is allowed. From REVERTED, DEFERRED,
     * IGNORED and APPLIED are allowed. OPEN, DEFERRED and IGNORED may move to any other status
     * except REVERTED.
     */
    public boolean canTransitionTo(RecommendationStatus newStatus) {
        // special for Ignored Status, we need to transite from ignored to deferred.
        if (IGNORED.equals(this) && DEFERRED.equals(newStatus)) {
            return true;
        }
        // Moving back in order is only allowed towards Open or out of Reverted
        if (!(OPEN.equals(newStatus) || REVERTED.equals(this)) && newStatus.ordinal() <= this.ordinal()) {
            return false;
        }
        // Only Applied recommendation can be Reverted
        if (REVERTED.equals(newStatus) && !APPLIED.equals(this)) {
            return false;
        }
        // From Applied status, only Revert transition is valid
        if (APPLIED.equals(this) && !REVERTED.equals(newStatus)) {
            return false;
        }
        // Only state transition to open is not allowed from reverted status.
        if (REVERTED.equals(this) && OPEN.equals(newStatus)) {
            return false;
        }
        // Catches OPEN to OPEN, which the ordinal check above lets through.
        if (newStatus.ordinal() - this.ordinal() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Matching is on the display name, for example "Applied", and is case-sensitive. An unknown
     * value returns null.
     */
    public static RecommendationStatus from(Object status) {
        if (status == null) {
            return null;
        }
        if (status instanceof RecommendationStatus) {
            return (RecommendationStatus) status;
        }
        return fromString(String.valueOf(status));
    }

    public static RecommendationStatus fromString(String status) {
        for (RecommendationStatus recStatus : RecommendationStatus.values()) {
            if (recStatus.toString().equals(status)) {
                return recStatus;
            }
        }
        return null;
    }
}

/*
 * Activity pattern with one constant, parsed from text and rendered in lower or capitalized form
 * through its additional name.
 */
package de.galmelin.jira.plugins.sol.enums;

import org.apache.commons.lang3.StringUtils;

public enum SolActivityPattern {

    CALLBACK ("CALLBACK");

    private String additionalName;

    private SolActivityPattern(String additionalName) {
        this.additionalName = additionalName;
    }

    public String additionalName() {
        return additionalName;
    }

    public static SolActivityPattern getEnum(String name) {
        try {
            // Exact, case-sensitive constant name first; a null name throws NullPointerException,
            // which this catch does not handle.
            return Enum.valueOf(SolActivityPattern.class, name);
        } catch (IllegalArgumentException ex) {
            for (SolActivityPattern solActivityPattern : SolActivityPattern.values()) {
                // The fallback ignores case, so "callback" finds CALLBACK here after valueOf
                // fails.
                if (StringUtils.equalsIgnoreCase(solActivityPattern.additionalName(), name)) {
                    return solActivityPattern;
                }
            }
            throw new IllegalArgumentException("Invalid SolActivityPattern name: " + name);
        }
    }
    
    public String lowercase() {
		return StringUtils.lowerCase(this.additionalName());
	}

	/**
	 * Gives "Callback" for CALLBACK.
	 */
	public String capitalize() {
		return StringUtils.capitalize(this.lowercase());
	}
}

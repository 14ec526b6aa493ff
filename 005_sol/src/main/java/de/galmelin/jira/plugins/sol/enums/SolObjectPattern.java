/*
 * Object patterns, including a wildcard ALL written as "*", parsed from text and rendered through
 * their additional names.
 */
package de.galmelin.jira.plugins.sol.enums;

import org.apache.commons.lang3.StringUtils;

public enum SolObjectPattern {

    APPLICATIONOBJECT ("APPLICATIONOBJECT"),
    ISSUE ("ISSUE"),
    COMMENT ("COMMENT"),
    PROJECT ("PROJECT"),
    ISSUETYPE ("ISSUETYPE"),
    WORKLOG ("WORKLOG"),
    ACTIVITYPATTERN ("ACTIVITYPATTERN"),
    EVENTPATTERN ("EVENTPATTERN"),
    OPERATION ("OPERATION"),
    EVENT ("EVENT"),
    LOGENTRY ("LOGENTRY"),
    ALL ("*");

    private String additionalName;

    private SolObjectPattern(String additionalName) {
        this.additionalName = additionalName;
    }

    public String additionalName() {
        return additionalName;
    }

    public static SolObjectPattern getEnum(String name) {
        try {
            // Case-sensitive exact match first; null throws NullPointerException, which the catch
            // does not handle.
            return Enum.valueOf(SolObjectPattern.class, name);
        } catch (IllegalArgumentException ex) {
            for (SolObjectPattern solObjectPattern : SolObjectPattern.values()) {
                // Only the additional name is compared here: "issue" matches ISSUE and "*" matches
                // ALL, but "all" matches nothing and throws, unlike in SolEventPattern.
                if (StringUtils.equalsIgnoreCase(solObjectPattern.additionalName(), name)) {
                    return solObjectPattern;
                }
            }
            throw new IllegalArgumentException("Invalid SolObjectPattern name: " + name);
        }
    }
    
    /**
     * Returns "*" for ALL and, for example, "worklog" for WORKLOG.
     */
    public String lowercase() {
		return StringUtils.lowerCase(this.additionalName());
	}

	public String capitalize() {
		return StringUtils.capitalize(this.lowercase());
	}
}

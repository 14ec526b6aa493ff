/*
 * Event patterns, including a wildcard ALL written as "*"; getEnum resolves constant names or
 * additional names, either one ignoring case, and unknown names throw IllegalArgumentException.
 */
package de.galmelin.jira.plugins.sol.enums;

import org.apache.commons.lang3.StringUtils;

public enum SolEventPattern {

    /**
     * The wildcard's additional name is "*", so lowercase and capitalize both return "*" for it.
     */
    ALL ("*"),
    ISSUECREATED ("ISSUECREATED"),
    ISSUEUPDATED ("ISSUEUPDATED"),
    ISSUEDELETED ("ISSUEDELETED"),
    WORKLOGCREATED ("WORKLOGCREATED"),
    WORKLOGUPDATED ("WORKLOGUPDATED"),
    WORKLOGDELETED ("WORKLOGDELETED"),
    COMMENTCREATED ("COMMENTCREATED"),
    COMMENTUPDATED ("COMMENTUPDATED"),
    COMMENTDELETED ("COMMENTDELETED"),
    ATTACHMENTCHANGED ("ATTACHMENTCHANGED"),
    ISSUEMOVED ("ISSUEMOVED"),
    TRANSACTIONERROR ("TRANSACTIONERROR");

    private String additionalName;

    private SolEventPattern(String additionalName) {
        this.additionalName = additionalName;
    }

    public String additionalName() {
        return additionalName;
    }

    public static SolEventPattern getEnum(String name) {
        try {
            // A null name throws NullPointerException here, which the catch below does not handle.
            return Enum.valueOf(SolEventPattern.class, name);
        } catch (IllegalArgumentException ex) {
            for (SolEventPattern solEventPattern : SolEventPattern.values()) {
                // Both names are compared without case, so "*", "all" and "issueCreated" all
                // resolve; for the other constants the two names are equal.
                if (StringUtils.equalsIgnoreCase(solEventPattern.additionalName(), name) || StringUtils.equalsIgnoreCase(solEventPattern.name(), name)) {
                    return solEventPattern;
                }
            }
            throw new IllegalArgumentException("Invalid SolEventPattern name: " + name);
        }
    }
    
    public String lowercase() {
		return StringUtils.lowerCase(this.additionalName());
	}
	
	public String capitalize() {
		return StringUtils.capitalize(this.lowercase());
	}
}

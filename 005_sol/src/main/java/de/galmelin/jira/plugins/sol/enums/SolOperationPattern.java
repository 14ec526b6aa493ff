/*
 * Operation types carrying a rank alongside their names, parsed from constant or additional names.
 */
package de.galmelin.jira.plugins.sol.enums;

import org.apache.commons.lang3.StringUtils;

public enum SolOperationPattern {
	/**
	 * Rank differs from declaration order: CREATE_ISSUE is 0, UPDATE_ISSUE 1 and TRANSITION 2, so
	 * ordinal() and natural enum order do not follow rank.
	 */
	TRANSITION ("TRANSITION", 2),
	CREATE_ISSUE ("CREATE_ISSUE", 0),
	UPDATE_ISSUE ("UPDATE_ISSUE", 1);

	private String additionalName;
	private Integer rank;

	private SolOperationPattern(String additionalName, int rank) {
		this.additionalName = additionalName;
		this.rank = rank;
	}

	public String additionalName() {
		return additionalName;
	}

	public Integer getRank() {
		return rank;
	}

	public static SolOperationPattern getEnum(String name) {
		try {
			return Enum.valueOf(SolOperationPattern.class, name);
		} catch (IllegalArgumentException ex) {
			for (SolOperationPattern solOperationPattern : SolOperationPattern.values()) {
				// This adds only case-insensitive matching, such as "transition"; null throws
				// NullPointerException in valueOf.
				if (StringUtils.equalsIgnoreCase(solOperationPattern.additionalName(), name)) {
					return solOperationPattern;
				}
			}
			throw new IllegalArgumentException("Invalid SolOperationPattern name: " + name);
		}
	}

	public String lowercase() {
		return StringUtils.lowerCase(this.additionalName());
	}

	public String capitalize() {
		// CREATE_ISSUE gives "create_issue" and then "Create_issue".
		return StringUtils.capitalize(this.lowercase());
	}
}

/*
 * Call types whose display names differ from their constant names only in case; getEnum accepts
 * either, and lowercase and capitalize derive text from the display name.
 */
package de.galmelin.jira.plugins.sol.enums;

import org.apache.commons.lang3.StringUtils;

public enum SolCallType {

    RELATION ("Relation"),
    DETAIL ("Detail");

    private String additionalName;

    private SolCallType(String additionalName) {
        this.additionalName = additionalName;
    }

    public String additionalName() {
        return additionalName;
    }

    public static SolCallType getEnum(String name) {
        try {
            // Only the exact constant name matches here, such as "DETAIL"; a null name throws
            // NullPointerException past this catch.
            return Enum.valueOf(SolCallType.class, name);
        } catch (IllegalArgumentException ex) {
            for (SolCallType solCallType : SolCallType.values()) {
                // "detail" fails valueOf and matches "Detail" here, ignoring case.
                if (StringUtils.equalsIgnoreCase(solCallType.additionalName(), name)) {
                    return solCallType;
                }
            }
            throw new IllegalArgumentException("Invalid SolCallType name: " + name);
        }
    }
    
    public String lowercase() {
		return StringUtils.lowerCase(this.additionalName());
	}

	/**
	 * RELATION gives "relation" and then "Relation".
	 */
	public String capitalize() {
		return StringUtils.capitalize(this.lowercase());
	}
}

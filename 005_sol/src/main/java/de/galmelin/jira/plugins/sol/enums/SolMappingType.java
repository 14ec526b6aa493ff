/*
 * Mapping types with human-readable display names; parsing goes by constant name, not display
 * name.
 */
package de.galmelin.jira.plugins.sol.enums;

import org.apache.commons.lang3.StringUtils;

public enum SolMappingType {
	DIRECT ("Copy Value"),
	MAPPED ("Single Value Mapping"),
	MULTI ("Multi Value Mapping"),
	IDENTIFY ("Identify Issue"),
	VELOCITY ("Velocity");

	private final String displayName;

	SolMappingType(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public static SolMappingType getEnum(String name) {
		SolMappingType mappingType = null;
		try {
			// "velocity" gives VELOCITY, but a display name such as "Copy Value", or a null name,
			// yields null.
			mappingType = SolMappingType.valueOf(StringUtils.upperCase(name));
		}
		catch (Exception e) {
			// unknown names yield null
		}
		return mappingType;
	}
}

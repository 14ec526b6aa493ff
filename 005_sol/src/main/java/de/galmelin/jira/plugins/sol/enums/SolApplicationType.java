/*
 * Application types, parsed case-insensitively from text.
 */
package de.galmelin.jira.plugins.sol.enums;

import org.apache.commons.lang3.StringUtils;

public enum SolApplicationType {
	REMOTE,
	JIRA;

	public static SolApplicationType getEnum(String name) {
		SolApplicationType applicationType = null;
		try {
			// "jira" becomes JIRA; null or unrecognized names yield null rather than an exception.
			applicationType = SolApplicationType.valueOf(StringUtils.upperCase(name));
		}
		catch (Exception e) {
			// unknown names yield null
		}
		return applicationType;
	}
}

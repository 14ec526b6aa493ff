/*
 * Account status values, parsed from text without regard to case.
 */
package de.galmelin.jira.plugins.sol.enums;

import org.apache.commons.lang3.StringUtils;

public enum SolAccountStatus {
	ACTIVE,
	INACTIVE;

	public static SolAccountStatus getEnum(String name) {
		SolAccountStatus status = null;
		try {
			// "inactive" becomes INACTIVE; null or unknown names throw here and end as null.
			status = SolAccountStatus.valueOf(StringUtils.upperCase(name));
		}
		catch (Exception e) {
			// unknown names yield null
		}
		return status;
	}
}

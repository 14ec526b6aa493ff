/*
 * A fixed list of field names, looked up from text regardless of case; anything not listed
 * resolves to null.
 */
package de.galmelin.jira.plugins.sol.enums;

import org.apache.commons.lang3.StringUtils;

public enum SystemFieldType {
	AFFECTEDVERSION,
	AFFECTEDVERSIONS,
	ASSIGNEE,
	COMPONENTS,
	CREATED,
	CREATOR,
	DESCRIPTION,
	DUEDATE,
	ENVIRONMENT,
	ESTIMATE,
	FIXFORVERSION,
	FIXVERSION,
	FIXVERSIONS,
	ID,
	ISSUEKEY,
	ISSUETYPE,
	KEY,
	LABELS,
	ORIGINALESTIMATE,
	PRIORITY,
	PROJECT,
	REPORTER,
	RESOLUTION,
	RESOLUTIONDATE,
	SECURITYLEVEL,
	STATUS,
	SUMMARY,
	TIMESPENT,
	TYPE,
	UPDATED,
	VOTES,
	WATCHES;

	public static SystemFieldType getEnum(String name) {
		SystemFieldType fieldType = null;
		try {
			// "fixVersions" becomes FIXVERSIONS; null, blank or unlisted names such as "fix
			// versions" yield null.
			fieldType = SystemFieldType.valueOf(StringUtils.upperCase(name));
		}
		catch (Exception e) {
			// unknown names yield null
		}
		return fieldType;
	}
}

/*
 * Turns Jira issue, comment, worklog and transaction-log data into the JSON form and detail
 * structures that the plugin's client consumes, and reads handler settings back out of a submitted
 * form bean. Create and edit forms put a key, type, title and the save actions from
 * SolUrlGenerator into a "form" object, with field rows under "attributevalues"; detail views put
 * their rows under "detailattributevalues". Issue rows come from buildFieldStructure or
 * buildSimpleAttributeValues, which both ask getValueDescriptor to pull a typed value out of the
 * issue's "fields" JSON and then choose which ValueDescriptor slots to copy. Fixed rows are built
 * by buildSimpleAttributeValue. The converter's methods are static and share only the logger and
 * the SELECT_TYPES list.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import de.galmelin.jira.plugins.sol.ao.SolTransactionLog;
import de.galmelin.jira.plugins.sol.enums.SolObjectPattern;
import de.galmelin.jira.plugins.sol.rest.bean.SolEventHandlerBean;
import de.galmelin.jira.plugins.sol.rest.bean.SolFormBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolFormConverter {
	private static final Logger LOG = LoggerFactory.getLogger(SolFormConverter.class);
	private SolFormConverter() {}
	
	/**
	 * Schema types whose values arrive as JSON objects carrying an "id"; getValueDescriptor
	 * lowercases the type before the lookup, so "Priority" also matches.
	 */
	private static final List<String> SELECT_TYPES = Arrays.asList("priority","option","option-with-child","resolution","issuetype","status","project");
	
	/**
	 * Reads the host, port, path, method and body attributes of the submitted form. A missing
	 * attribute reaches String.valueOf as null and becomes the text "null", which goes into the
	 * bean as is.
	 */
	public static SolEventHandlerBean getSolEventHandlerBean(SolFormBean formBean) {
		final Map<String, Object> keyValueMap = getKeyValueMapFromFormBean(formBean);
		String host = String.valueOf(keyValueMap.get("host"));
		String port = String.valueOf(keyValueMap.get("port"));
		String path = String.valueOf(keyValueMap.get("path"));
		String method = String.valueOf(keyValueMap.get("method"));
		String body = String.valueOf(keyValueMap.get("body"));
		
		return new SolEventHandlerBean(host,port,path,method,body);
	}
	
	/**
	 * Flattens the form's attribute/value list into a map keyed by attribute name. Both key and
	 * value pass through String.valueOf, so every stored value is a String; for a repeated
	 * attribute the later entry wins, because HashMap.put replaces it.
	 */
	private static Map<String, Object> getKeyValueMapFromFormBean(SolFormBean formBean) {
		final List<Map<String, Object>> attributevalues = formBean.getForm().getAttributevalues();
		final Map<String, Object> keyValueMap = new HashMap<String, Object>();
		for(Map<String, Object> attributevalue : attributevalues) {
			final String attribute = String.valueOf(attributevalue.get("attribute"));
			final Object value = String.valueOf(attributevalue.get("value"));
			keyValueMap.put(attribute, value);
		}
		return keyValueMap;
	}
	
	/**
	 * Builds a create form from issue create metadata, using only the first project and, within
	 * it, only the first issue type. If either list is absent or empty, the result is an empty
	 * object with no "form"; if the issue type has no "fields", the form has no "attributevalues".
	 * Passing null issue data to buildFieldStructure means the rows carry field metadata but no
	 * current values.
	 */
	public static JSONObject convertIssueCreateMetaToCASStructure(final JSONObject sourceJSON, final String baseKey) {
		final JSONObject casJSON = new JSONObject();
		if(sourceJSON.has("projects")) {
			final JSONArray projects = sourceJSON.getJSONArray("projects");
			if(projects != null && projects.length() > 0) {
				final JSONObject project = (JSONObject) projects.get(0);
				if(project.has("issuetypes")) {
					final JSONArray issuetypes = project.getJSONArray("issuetypes");
					if(issuetypes != null && issuetypes.length() > 0) {
						final JSONObject form = new JSONObject();
						form.put("key", baseKey);
						form.put("type", SolObjectPattern.ISSUE);
						form.put("title", "Create Issue");
						form.put("actions", SolUrlGenerator.getObjectSaveActions(SolObjectPattern.ISSUE.toString(), baseKey));
						final JSONObject issuetype = (JSONObject) issuetypes.get(0);
						if(issuetype.has("fields")) {
							final JSONArray attributevalues = buildFieldStructure(issuetype, null);
							form.put("attributevalues", attributevalues);
						}
						casJSON.put("form", form);
					}
				}
			}
		}
		return casJSON;
	}
	
	/**
	 * Builds a fixed five-row create form for a comment, positions 0001 to 0005. Only the issueKey
	 * row is prefilled, with the given key as both value and description. For the other rows,
	 * putOpt and put with null leave value and valuedescription out.
	 */
	public static JSONObject getCommentCreateMeta(final String issueKey, final String baseKey) {
		final JSONObject casJSON = new JSONObject();
		final JSONObject form = new JSONObject();
		form.put("key", baseKey);
		form.put("type", SolObjectPattern.COMMENT);
		form.put("title", "Create Comment");
		form.put("actions", SolUrlGenerator.getObjectSaveActions(SolObjectPattern.COMMENT.toString(), baseKey));
		
		final JSONArray attributevalues = new JSONArray();
		attributevalues.put(buildSimpleAttributeValue("author", "Author", "user", 1, null, null));
		attributevalues.put(buildSimpleAttributeValue("comment", "Comment", "string", 2, null, null));
		attributevalues.put(buildSimpleAttributeValue("groupLevel", "Group Level", "string", 3, null, null));
		attributevalues.put(buildSimpleAttributeValue("roleLevel", "Role Level", "string", 4, null, null));
		attributevalues.put(buildSimpleAttributeValue("issueKey", "Issue Key", "string", 5, issueKey, issueKey));
		
		form.put("attributevalues", attributevalues);
		casJSON.put("form", form);
		return casJSON;
	}
	
	/**
	 * Builds the edit form for an existing comment, prefilled from it. The identity is the text
	 * after the last "/" of baseKey, so "a/b/42" gives "42", and StringUtils returns an empty
	 * string when baseKey has no "/". The rows show the update author rather than the original
	 * author.
	 */
	public static JSONObject getCommentEditMeta(final String issueKey, final Comment comment, final String baseKey) {
		final JSONObject casJSON = new JSONObject();
		final JSONObject form = new JSONObject();
		form.put("key", baseKey);
		form.put("type", SolObjectPattern.COMMENT);
		form.put("title", "Create Comment");
		form.put("identity", StringUtils.substringAfterLast(baseKey, "/"));
		form.put("actions", SolUrlGenerator.getObjectSaveActions(SolObjectPattern.COMMENT.toString(), baseKey));
		
		final JSONArray attributevalues = new JSONArray();
		// The comment must have an update author; its name fills both value and description.
		final ApplicationUser updateAuthor = comment.getUpdateAuthorApplicationUser();
		attributevalues.put(buildSimpleAttributeValue("updateAuthor", "UpdateAuthor", "user", 1, updateAuthor.getName(), updateAuthor.getName()));
		attributevalues.put(buildSimpleAttributeValue("comment", "Comment", "string", 2, comment.getBody(), comment.getBody()));
		attributevalues.put(buildSimpleAttributeValue("groupLevel", "Group Level", "string", 3, comment.getGroupLevel(), comment.getGroupLevel()));
		attributevalues.put(buildSimpleAttributeValue("roleLevel", "Role Level", "string", 4, comment.getRoleLevel(), comment.getRoleLevel()));
		attributevalues.put(buildSimpleAttributeValue("issueKey", "Issue Key", "string", 5, issueKey, issueKey));
		
		form.put("attributevalues", attributevalues);
		casJSON.put("form", form);
		return casJSON;
	}
	
	/**
	 * Wraps the issue's rows under "detailattributevalues" with the given key; issueData without
	 * "fields" gives a key-only object. When "fields" is present, buildSimpleAttributeValues also
	 * needs "schema" and "names", because getJSONObject throws for a missing key.
	 */
	public static JSONObject getIssueDetailAttributeValues(final Issue issue, final JSONObject issueData, final String baseKey) {
		final JSONObject casJSON = new JSONObject();
		final JSONObject issueDetailAttributeValues = new JSONObject();
		issueDetailAttributeValues.put("key", baseKey);
		if(issueData.has("fields")) {
			final JSONArray attributevalues = buildSimpleAttributeValues(issue, issueData);
			issueDetailAttributeValues.put("attributevalues", attributevalues);
		}
		casJSON.put("detailattributevalues", issueDetailAttributeValues);
		return casJSON;
	}
	
	/**
	 * Lists a worklog as eight fixed rows, positions 0001 to 0008, with both author keys resolved
	 * to user names and the dates formatted by the ISO 8601 formatter from DateTimeUtils. A null
	 * worklog yields only the key.
	 */
	public static JSONObject getWorklogDetailAttributeValues(final Worklog worklog, final String baseKey) {
		final DateTimeFormatter dateTimeFormatter = DateTimeUtils.getIso8601DateTimeFormatter();
		final UserManager userManager = ComponentAccessor.getUserManager();
		
		final JSONObject casJSON = new JSONObject();
		final JSONObject worklogDetailAttributeValues = new JSONObject();
		worklogDetailAttributeValues.put("key", baseKey);
		if(worklog != null) {
			final JSONArray attributevalues = new JSONArray();
			final ApplicationUser author = userManager.getUserByKeyEvenWhenUnknown(worklog.getAuthorKey());
			attributevalues.put(buildSimpleAttributeValue("author", "Author", "user", 1, author.getName(), author.getName()));
			final ApplicationUser updateAuthor = userManager.getUserByKeyEvenWhenUnknown(worklog.getUpdateAuthorKey());
			attributevalues.put(buildSimpleAttributeValue("updateAuthor", "UpdateAuthor", "user", 2, updateAuthor.getName(), updateAuthor.getName()));
			attributevalues.put(buildSimpleAttributeValue("comment", "Comment", "string", 3, worklog.getComment(), worklog.getComment()));
			attributevalues.put(buildSimpleAttributeValue("created", "Created", "datetime", 4, dateTimeFormatter.format(worklog.getCreated()), dateTimeFormatter.format(worklog.getCreated())));
			attributevalues.put(buildSimpleAttributeValue("startDate", "StartDate", "datetime", 5, dateTimeFormatter.format(worklog.getStartDate()), dateTimeFormatter.format(worklog.getStartDate())));
			attributevalues.put(buildSimpleAttributeValue("updated", "Updated", "datetime", 6, dateTimeFormatter.format(worklog.getUpdated()), dateTimeFormatter.format(worklog.getUpdated())));
			// Time spent goes out as a number row, holding the value from getTimeSpent unchanged.
			attributevalues.put(buildSimpleAttributeValue("timeSpend", "TimeSpend", "number", 7, worklog.getTimeSpent(), worklog.getTimeSpent()));
			attributevalues.put(buildSimpleAttributeValue("issueKey", "Issue Key", "string", 8, worklog.getIssue().getKey(), worklog.getIssue().getKey()));
			
			worklogDetailAttributeValues.put("attributevalues", attributevalues);
		}
		casJSON.put("detailattributevalues", worklogDetailAttributeValues);
		return casJSON;
	}
	
	/**
	 * Uses the same layout as the worklog detail, here for a comment: eight rows that end with the
	 * visibility levels and the key of the comment's issue. A null comment yields only the key.
	 */
	public static JSONObject getCommentDetailAttributeValues(final Comment comment, final String baseKey) {
		final DateTimeFormatter dateTimeFormatter = DateTimeUtils.getIso8601DateTimeFormatter();
		
		final JSONObject casJSON = new JSONObject();
		final JSONObject commentDetailAttributeValues = new JSONObject();
		commentDetailAttributeValues.put("key", baseKey);
		if(comment != null) {
			final JSONArray attributevalues = new JSONArray();
			final ApplicationUser author = comment.getAuthorApplicationUser();
			attributevalues.put(buildSimpleAttributeValue("author", "Author", "user", 1, author.getName(), author.getName()));
			final ApplicationUser updateAuthor = comment.getUpdateAuthorApplicationUser();
			attributevalues.put(buildSimpleAttributeValue("updateAuthor", "UpdateAuthor", "user", 2, updateAuthor.getName(), updateAuthor.getName()));
			attributevalues.put(buildSimpleAttributeValue("comment", "Comment", "string", 3, comment.getBody(), comment.getBody()));
			attributevalues.put(buildSimpleAttributeValue("created", "Created", "datetime", 4, dateTimeFormatter.format(comment.getCreated()), dateTimeFormatter.format(comment.getCreated())));
			attributevalues.put(buildSimpleAttributeValue("updated", "Updated", "datetime", 5, dateTimeFormatter.format(comment.getUpdated()), dateTimeFormatter.format(comment.getUpdated())));
			// Group and role level are copied as returned; when one is null, put drops the
			// description key and putOpt skips the value.
			attributevalues.put(buildSimpleAttributeValue("groupLevel", "Group Level", "string", 6, comment.getGroupLevel(), comment.getGroupLevel()));
			attributevalues.put(buildSimpleAttributeValue("roleLevel", "Role Level", "string", 7, comment.getRoleLevel(), comment.getRoleLevel()));
			attributevalues.put(buildSimpleAttributeValue("issueKey", "Issue Key", "string", 8, comment.getIssue().getKey(), comment.getIssue().getKey()));
			
			commentDetailAttributeValues.put("attributevalues", attributevalues);
		}
		casJSON.put("detailattributevalues", commentDetailAttributeValues);
		return casJSON;
	}
	
	/**
	 * Lists a transaction log entry as nine rows, all typed string except the formatted creation
	 * time; a null entry yields only the key.
	 */
	public static JSONObject getLogEntryDetailAttributeValues(final SolTransactionLog logEntry, final String baseKey) {
		final DateTimeFormatter dateTimeFormatter = DateTimeUtils.getIso8601DateTimeFormatter();
		
		final JSONObject casJSON = new JSONObject();
		final JSONObject logEntryDetailAttributeValues = new JSONObject();
		logEntryDetailAttributeValues.put("key", baseKey);
		if(logEntry != null) {
			final JSONArray attributevalues = new JSONArray();
			attributevalues.put(buildSimpleAttributeValue("created", "Created", "datetime", 1, dateTimeFormatter.format(logEntry.getCreated()), dateTimeFormatter.format(logEntry.getCreated())));
			attributevalues.put(buildSimpleAttributeValue("accountId", "AccountId", "string", 2, logEntry.getAccountId(), logEntry.getAccountId()));
			attributevalues.put(buildSimpleAttributeValue("issueKey", "Issue Key", "string", 3, logEntry.getIssueKey(), logEntry.getIssueKey()));
			attributevalues.put(buildSimpleAttributeValue("remoteObject", "Remote Object", "string", 4, logEntry.getRemoteObject(), logEntry.getRemoteObject()));
			attributevalues.put(buildSimpleAttributeValue("event", "Event", "string", 5, logEntry.getEvent(), logEntry.getEvent()));
			attributevalues.put(buildSimpleAttributeValue("username", "Username", "string", 6, logEntry.getUsername(), logEntry.getUsername()));
			attributevalues.put(buildSimpleAttributeValue("status", "Status", "string", 7, logEntry.getStatus(), logEntry.getStatus()));
			attributevalues.put(buildSimpleAttributeValue("message", "Message", "string", 8, logEntry.getMessage(), logEntry.getMessage()));
			attributevalues.put(buildSimpleAttributeValue("data", "Data", "string", 9, logEntry.getData(), logEntry.getData()));
			
			logEntryDetailAttributeValues.put("attributevalues", attributevalues);
		}
		casJSON.put("detailattributevalues", logEntryDetailAttributeValues);
		return casJSON;
	}
	
	/**
	 * Builds an edit form, taking field definitions from metadata and current values from
	 * issueData. The identity is the part of baseKey after the last "/", as for comment edits.
	 * Without "fields" in metadata the form carries no rows.
	 */
	public static JSONObject convertIssueEditMetaToCASStructure(final JSONObject issueData, final JSONObject metadata, final String baseKey) {
		final JSONObject casJSON = new JSONObject();
		final JSONObject form = new JSONObject();
		form.put("key", baseKey);
		form.put("type", SolObjectPattern.ISSUE);
		form.put("identity", StringUtils.substringAfterLast(baseKey, "/"));
		form.put("title", "Edit Issue");
		form.put("actions", SolUrlGenerator.getObjectSaveActions(SolObjectPattern.ISSUE.toString(), baseKey));
		if(metadata.has("fields")) {
			final JSONArray attributevalues = buildFieldStructure(metadata, issueData);
			form.put("attributevalues", attributevalues);
		}
		casJSON.put("form", form);
		return casJSON;
	}
	
	/**
	 * Turns each field definition under sourceJSON's "fields" into a form row, skipping worklog
	 * and comment. Each row gets its type from the field schema, a value when issuedata holds one,
	 * a control string, a zero-padded position, an optional autocomplete URL and a valuelist built
	 * from allowedValues. Every field needs a "schema" object, because getJSONObject throws
	 * otherwise.
	 */
	private static JSONArray buildFieldStructure(final JSONObject sourceJSON, final JSONObject issuedata) {
		final JSONArray attributevalues = new JSONArray();
		final JSONObject fields = sourceJSON.getJSONObject("fields");
		int position = 0;
		for (String fieldname : fields.keySet()) {
			if(!StringUtils.equals(fieldname, "worklog") && !StringUtils.equals(fieldname, "comment")) {
				final JSONObject field = fields.getJSONObject(fieldname);
				final JSONObject schema = field.getJSONObject("schema");
				final JSONObject attribute = new JSONObject();
				attribute.put("attribute", fieldname);
				attribute.put("title", field.optString("name"));
				final String valueType = schema.optString("type");
				// Only array fields have an item type; it decides how getValueDescriptor reads
				// each element.
				String itemType = null;
				if(StringUtils.equals(valueType, "array")) {
					itemType = schema.optString("items");
				}
				attribute.put("type", valueType);
				ValueDescriptor valueDescriptor = null;
				// A failure inside getValueDescriptor is logged and leaves the descriptor null,
				// which drops the field from the form.
				try {
					valueDescriptor = getValueDescriptor(issuedata, fieldname, valueType, itemType);
				} catch (Exception e) {
					LOG.warn("[TWXC][buildFieldStructure] could not get valuedescriptor for field: " + fieldname + "(" + valueType + ")");
				}
				// With null issuedata the descriptor is empty rather than null, so create forms
				// still list the field, just without a value.
				if(valueDescriptor != null) {
					if(valueDescriptor.isString()) {
						attribute.putOpt("value", valueDescriptor.getStringValue());
					} else if(valueDescriptor.isNumber()) {
						attribute.putOpt("value", valueDescriptor.getNumberValue());
					}
					// Child values come from select objects that carry a nested child with its own
					// id.
					if (valueDescriptor.isChild()) {
						attribute.putOpt("child", valueDescriptor.getChildStringValue());
					}
					String control = getControl(field);
					if(StringUtils.isNotBlank(control)) {
						attribute.put("control", control);
					}
					// Position is incremented only for rows that are added, so positions stay
					// gapless: the third added field gets "0003".
					attribute.put("position", StringUtils.leftPad(String.valueOf(++position), 4, "0"));
					if(field.has("autoCompleteUrl")) {
						attribute.put("autocompleteurl", field.optString("autoCompleteUrl"));
					}
					if(field.has("allowedValues")) {
						JSONArray valuelist = getValuelist(field);
						attribute.put("valuelist", valuelist);
					}
					attributevalues.put(attribute);
				}
			}
		}
		return attributevalues;
	}
	
	/**
	 * Builds read-only rows for the issue detail view from the "fields", "schema" and "names"
	 * objects of issuedata, skipping worklog and comment. A non-null issue adds projectKey and
	 * issueKey rows first, at positions 0001 and 0002. Unlike buildFieldStructure, each row also
	 * gets a readable valuedescription, and rows that produced string values are relabelled with
	 * type "string".
	 */
	private static JSONArray buildSimpleAttributeValues(final Issue issue, final JSONObject issuedata) {
		final JSONArray attributevalues = new JSONArray();
		final JSONObject fields = issuedata.getJSONObject("fields");
		final JSONObject schema = issuedata.getJSONObject("schema");
		final JSONObject names = issuedata.getJSONObject("names");
		LOG.trace("[TWXC]fields: \n" + fields.toString(4));
		LOG.trace("[TWXC]schema: \n" + schema.toString(4));
		LOG.trace("[TWXC]names: \n" + names.toString(4));
		int position = 0;
		if(issue != null) {
			final JSONObject projectKeyAttribute = buildSimpleAttributeValue("projectKey", "Project Key", "string", 1, issue.getProjectObject().getKey(), issue.getProjectObject().getKey());
			attributevalues.put(projectKeyAttribute);
			final JSONObject issueKeyAttribute = buildSimpleAttributeValue("issueKey", "Issue Key", "string", 2, issue.getKey(), issue.getKey());
			attributevalues.put(issueKeyAttribute);
			// Later fields continue after the two fixed rows, so the first field in keySet order
			// gets "0003".
			position = 2;
		}
		
		for (String fieldId : fields.keySet()) {
			if(!StringUtils.equals(fieldId, "worklog") && !StringUtils.equals(fieldId, "comment")) {
				final JSONObject fieldSchema = schema.getJSONObject(fieldId);
				final JSONObject attribute = new JSONObject();
				attribute.put("attribute", fieldId);
				attribute.put("title", names.optString(fieldId));
				final String valueType = fieldSchema.optString("type");
				String itemType = null;
				if(StringUtils.equals(valueType, "array")) {
					itemType = fieldSchema.optString("items");
				}
				attribute.put("type", valueType);
				// The position is taken before the value is read, so a field dropped by a failing
				// getValueDescriptor leaves a gap, e.g. 0003 followed by 0005.
				attribute.put("position", StringUtils.leftPad(String.valueOf(++position), 4, "0"));
				ValueDescriptor valueDescriptor = null;
				try {
					valueDescriptor = getValueDescriptor(issuedata, fieldId, valueType, itemType);
				} catch (Exception e) {
					LOG.warn("[TWXC][buildSimpleAttributeValues] could not get valuedescriptor for field: " + fieldId + "(" + valueType + ")");
				}
				if(valueDescriptor != null) {
					LOG.trace(valueDescriptor.toString());
					// Any descriptor marked as string turns the row type into "string", including
					// arrays, users and selects that produced an id or name; number rows keep
					// "number".
					if(valueDescriptor.isString()) {
						attribute.putOpt("value", valueDescriptor.getStringValue());
						attribute.put("valuedescription", valueDescriptor.getStringValue());
						attribute.put("type", "string");
					} else if(valueDescriptor.isNumber()) {
						attribute.putOpt("value", valueDescriptor.getNumberValue());
						attribute.put("valuedescription", valueDescriptor.getNumberValue());
					}
					// Object descriptors overwrite the description set above with readable text,
					// so a priority {"id":"3","name":"Major"} ends with value "3" and
					// valuedescription "Major".
					if(valueDescriptor.isJsonObject()) {
						final String valuedescription = getValueDescriptionFromValue(valueDescriptor.getJsonObjectValue());
						attribute.put("valuedescription", valuedescription);
					}
					// For components [{"id":"10","name":"A"},{"id":"11","name":"B"}] the value
					// stays "10,11" and the description becomes "A,B"; labels set no array flag
					// and keep their joined text.
					if(valueDescriptor.isJsonArray()) {
						final String valuedescription = getValueDescriptionFromValue(valueDescriptor.getJsonArrayValue(), itemType);
						attribute.put("valuedescription", valuedescription);
					}
					if (valueDescriptor.isChild()) {
						attribute.putOpt("child", valueDescriptor.getChildStringValue());
						attribute.put("childdescription", valueDescriptor.getChildStringValue());
					}
					// The child description overwrites the child id with the child's name or
					// value.
					if(valueDescriptor.isChildJsonObject()) {
						final String valuedescription = getValueDescriptionFromValue(valueDescriptor.getChildJsonObjectValue());
						attribute.put("childdescription", valuedescription);
					}
					attributevalues.put(attribute);
				}
			}
		}
		
		return attributevalues;
	}
	
	/**
	 * Builds one fixed row. The position is padded to four digits, so 7 becomes "0007". putOpt
	 * leaves out a null value, and put with a null description removes that key, so a null
	 * description leaves no entry either.
	 */
	private static JSONObject buildSimpleAttributeValue(final String id, final String title, final String valueType, final int position, final Object valueDescription, final Object value) {
		final JSONObject attribute = new JSONObject();
		attribute.put("attribute", id);
		attribute.put("title", title);
		attribute.put("type", valueType);
		attribute.put("position", StringUtils.leftPad(String.valueOf(position), 4, "0"));
		attribute.putOpt("value", value);
		attribute.put("valuedescription", valueDescription);
		return attribute;
	}
	
	/**
	 * Reads the current value of one field from issuedata's "fields" into a ValueDescriptor,
	 * choosing the branch by the schema type compared without case. An empty descriptor comes back
	 * when issuedata is null, has no "fields" or holds no usable value, or when the type is
	 * unknown. Exceptions outside the "any" branch propagate to the caller, which logs them.
	 */
	private static ValueDescriptor getValueDescriptor(final JSONObject issuedata, final String fieldname, final String valueType, final @Nullable String itemType) {
		LOG.trace("[TWXC]getValue for field: " + fieldname);
		LOG.trace("[TWXC]getValue for valueType: " + valueType);
		LOG.trace("[TWXC]getValue for itemType: " + itemType);
		ValueDescriptor valueDescriptor = new ValueDescriptor();
		if(issuedata != null && issuedata.has("fields")) {
			final JSONObject issuedataFields = issuedata.getJSONObject("fields");
			if(StringUtils.equalsIgnoreCase(valueType, "array")) {
				JSONArray array;
				List<String> elements;
				// Labels are a plain list of strings; they are joined with commas, so ["a","b"]
				// gives "a,b", and only the string flag is set.
				if(StringUtils.equalsIgnoreCase(fieldname, "labels")) {
					array = issuedataFields.optJSONArray(fieldname);
					if(array != null && array.length() > 0) {
						elements = new ArrayList<String>();
						for(int i=0;i < array.length(); i++) {
							String element = array.optString(i);
							elements.add(element);
						}
						valueDescriptor.setString(true);
						valueDescriptor.setStringValue(StringUtils.join(elements,","));
					}
				} else {
					array = issuedataFields.optJSONArray(fieldname);
					// An empty or absent array sets nothing, so the field carries no value.
					if(array != null && array.length() > 0) {
						elements = new ArrayList<String>();
						for(int i=0;i < array.length(); i++) {
							String element;
							// String items are taken as is, user items by their "name", and any
							// other item by its "id"; in that last case an item that is not an
							// object is logged and left out of the joined list.
							if(StringUtils.equals(itemType, "string")) {
								element = array.optString(i);
								elements.add(element);
							} else if(StringUtils.equals(itemType, "user")) {
								JSONObject object = array.optJSONObject(i);
								elements.add(object.optString("name"));
							} else {
								JSONObject object = array.optJSONObject(i);
								if(object == null) {
									LOG.error("[TWXC]element at position: " + i + " is not a jsonObject as aspected. elements are: " + elements.toString());
								} else {
									element = object.optString("id");
									elements.add(element);
								}
							}
						}
						// Both the joined text and the raw array are kept, so the detail view can
						// later build names from the array.
						valueDescriptor.setString(true);
						valueDescriptor.setStringValue(StringUtils.join(elements,","));
						valueDescriptor.setJsonArray(true);
						valueDescriptor.setJsonArrayValue(array);
					}
				}
			} else if(StringUtils.equalsIgnoreCase(valueType, "user")) {
				// A user value keeps the whole object and, when it has a "name", that name as the
				// string value.
				JSONObject user = issuedataFields.optJSONObject(fieldname);
				if(user != null) {
					valueDescriptor.setJsonObject(true);
					valueDescriptor.setJsonObjectValue(user);
					if(user.has("name")) {
						valueDescriptor.setString(true);
						valueDescriptor.setStringValue(user.optString("name"));
					}
				}
			} else if(SELECT_TYPES.contains(StringUtils.lowerCase(valueType))) {
				// Select-like values store the object and its "id" as the string; a nested "child"
				// object adds the child object and the child's id.
				JSONObject item = issuedataFields.optJSONObject(fieldname);
				if(item != null) {
					LOG.debug(item.toString());
					valueDescriptor.setJsonObject(true);
					valueDescriptor.setJsonObjectValue(item);
					if(item.has("id")) {
						valueDescriptor.setString(true);
						valueDescriptor.setStringValue(item.optString("id"));
					}
					if(item.has("child")) {
						JSONObject child = item.optJSONObject("child");
						if(child != null) {
							LOG.debug(child.toString());
							valueDescriptor.setChildJsonObject(true);
							valueDescriptor.setChildJsonObjectValue(child);
							if(child.has("id")) {
								valueDescriptor.setChild(true);
								valueDescriptor.setChildStringValue(child.optString("id"));
							}
						}
					}
				}
			} else if(StringUtils.equalsIgnoreCase(valueType, "number")) {
				// optDouble yields NaN for a missing or non-numeric entry; Double.equals treats
				// NaN as equal to itself, so this check catches it and leaves the number unset.
				Double value = issuedataFields.optDouble(fieldname);
				if(!value.equals(Double.NaN)) {
					valueDescriptor.setNumber(true);
					valueDescriptor.setNumberValue(value);
				}
			} else if(StringUtils.equalsIgnoreCase(valueType, "string")) {
				// String, date and datetime values are copied as text; optString returns an empty
				// string for a missing key, and the string flag is set in every case here.
				String text = issuedataFields.optString(fieldname);
				valueDescriptor.setString(true);
				if(text != null) {
					valueDescriptor.setStringValue(text);
				}
			} else if(StringUtils.equalsIgnoreCase(valueType, "date")) {
				String text = issuedataFields.optString(fieldname);
				valueDescriptor.setString(true);
				if(text != null) {
					valueDescriptor.setStringValue(text);
				}
			} else if(StringUtils.equalsIgnoreCase(valueType, "datetime")) {
				String text = issuedataFields.optString(fieldname);
				valueDescriptor.setString(true);
				if(text != null) {
					valueDescriptor.setStringValue(text);
				}
			} else if(StringUtils.equalsIgnoreCase(valueType, "any")) {
				// The "any" type is read as text too; here an error is caught and logged, leaving
				// the descriptor as far as it got.
				try{
					String text = issuedataFields.optString(fieldname);
					valueDescriptor.setString(true);
					if(text != null) {
						valueDescriptor.setStringValue(text);
					}
				} catch(Exception e) {
					LOG.error("[TWXC]Could not prepare value for field: " + fieldname);
				}
			} else {
				// Unknown types are logged and return an empty descriptor, so the row can still be
				// added without a value.
				LOG.warn("[TWXC]Found unknown valueType: " + valueType);
			}
		}
		return valueDescriptor;
	}
	
	/**
	 * Builds a comma-joined control string: "required" when the field says so, "readonly" when its
	 * operations list lacks "set". A required field with operations ["add","remove"] gives
	 * "required,readonly"; a field with neither yields an empty string, which the caller omits.
	 */
	private static String getControl(final JSONObject field) {
		List<String> control = new ArrayList<String>();
		if(field.has("required") && field.optBoolean("required")) {
			control.add("required");
		}
		if(field.has("operations")) {
			JSONArray operations = field.getJSONArray("operations");
			if(!operations.toList().contains("set")) {
				control.add("readonly");
			}
		}
		return StringUtils.join(control, ",");
	}
	
	/**
	 * Reached only when the field has allowedValues; the entries are converted by
	 * getValuelistFromJSONArray.
	 */
	private static JSONArray getValuelist(final JSONObject field) {
		final JSONArray allowedValues = field.optJSONArray("allowedValues");
		return getValuelistFromJSONArray(allowedValues);
	}
	
	/**
	 * Converts allowed values into value-list entries keyed by "id", recursing into "children" for
	 * nested options. Each entry must be an object, because getJSONObject throws otherwise. When
	 * an entry has both "name" and "value", the later "value" wins as description, and "iconUrl"
	 * becomes "icon".
	 */
	public static JSONArray getValuelistFromJSONArray(final JSONArray allowedValues) {
		final JSONArray valuelist = new JSONArray();
		for(int i=0;i < allowedValues.length();i++) {
			JSONObject allowedValue = allowedValues.getJSONObject(i);
			JSONObject valuelistElement = new JSONObject();
			valuelistElement.put("value", allowedValue.optString("id"));
			if(allowedValue.has("name")) {
				valuelistElement.put("valuedescription", allowedValue.optString("name"));
			}
			if(allowedValue.has("value")) {
				valuelistElement.put("valuedescription", allowedValue.optString("value"));
			}
			if(allowedValue.has("iconUrl")) {
				valuelistElement.put("icon", allowedValue.optString("iconUrl"));
			}
			if(allowedValue.has("children")) {
				JSONArray children = allowedValue.optJSONArray("children");
				if(children != null) {
					valuelistElement.put("children", getValuelistFromJSONArray(children));
				}
			}
			valuelist.put(valuelistElement);
		}
		return valuelist;
	}

	/**
	 * Joins readable item names with commas: string items as they are, other items through the
	 * object overload below. An empty array gives an empty string.
	 */
	private static String getValueDescriptionFromValue(final JSONArray value, final String itemType) {
		LOG.debug("[TWXC]getValueDescriptionFromValue value: " + value);
		String valueDescription;
		if(value.length() > 0) {
			List<String> elements = new ArrayList<String>();
			String itemDescription;
			for(int i = 0; i< value.length(); i++) {
				if(StringUtils.equals(itemType, "string")) {
					itemDescription = value.optString(i);
					elements.add(itemDescription);
				} else {
					JSONObject item = value.optJSONObject(i);
					itemDescription = getValueDescriptionFromValue(item);
					elements.add(itemDescription);
				}
			}
			valueDescription = StringUtils.join(elements,",");
		} else {
			valueDescription = "";
		}
		return valueDescription;
	}

	/**
	 * Prefers "name", then "value", else an empty string; this is the reverse of the order used in
	 * getValuelistFromJSONArray.
	 */
	private static String getValueDescriptionFromValue(final JSONObject value) {
		LOG.debug("[TWXC]getValueDescriptionFromValue value: " + value);
		String valuedescription;
		if(value.has("name")) {
			valuedescription = value.optString("name");
		} else if(value.has("value")) {
			valuedescription = value.optString("value");
		} else {
			valuedescription = "";
		}
		return valuedescription;
	}
	
	/**
	 * Result holder for getValueDescriptor: each boolean flag tells whether the matching slot has
	 * been filled, and several can be set at once, such as string and jsonArray for a component
	 * list. Callers check a flag before reading its slot, since unset slots stay null.
	 */
	public static class ValueDescriptor {
		private String stringValue;
		private Double numberValue;
		private JSONObject jsonObjectValue;
		private JSONArray jsonArrayValue;
		private String childStringValue;
		private JSONObject childJsonObjectValue;
		
		/**
		 * All flags start false, so a fresh descriptor describes a field with no value.
		 */
		private boolean string = false;
		private boolean child = false;
		private boolean number = false;
		private boolean jsonArray = false;
		private boolean jsonObject = false;
		private boolean childJsonObject = false;
		
		public String getStringValue() {
			return stringValue;
		}
		public void setStringValue(String stringValue) {
			this.stringValue = stringValue;
		}
		public Double getNumberValue() {
			return numberValue;
		}
		public void setNumberValue(Double numberValue) {
			this.numberValue = numberValue;
		}
		public JSONObject getJsonObjectValue() {
			return jsonObjectValue;
		}
		public void setJsonObjectValue(JSONObject jsonObjectValue) {
			this.jsonObjectValue = jsonObjectValue;
		}
		public JSONArray getJsonArrayValue() {
			return jsonArrayValue;
		}
		public void setJsonArrayValue(JSONArray jsonArrayValue) {
			this.jsonArrayValue = jsonArrayValue;
		}
		public boolean isString() {
			return string;
		}
		public void setString(boolean string) {
			this.string = string;
		}
		public boolean isNumber() {
			return number;
		}
		public void setNumber(boolean number) {
			this.number = number;
		}
		public boolean isJsonArray() {
			return jsonArray;
		}
		public void setJsonArray(boolean jsonArray) {
			this.jsonArray = jsonArray;
		}
		public boolean isJsonObject() {
			return jsonObject;
		}
		public void setJsonObject(boolean jsonObject) {
			this.jsonObject = jsonObject;
		}
		public String getChildStringValue() {
			return childStringValue;
		}
		public void setChildStringValue(String childStringValue) {
			this.childStringValue = childStringValue;
		}
		public boolean isChild() {
			return child;
		}
		public void setChild(boolean child) {
			this.child = child;
		}
		public JSONObject getChildJsonObjectValue() {
			return childJsonObjectValue;
		}
		public void setChildJsonObjectValue(JSONObject childJsonObjectValue) {
			this.childJsonObjectValue = childJsonObjectValue;
		}
		public boolean isChildJsonObject() {
			return childJsonObject;
		}
		public void setChildJsonObject(boolean childJsonObject) {
			this.childJsonObject = childJsonObject;
		}
		
		/**
		 * Lists every slot and flag; buildSimpleAttributeValues writes it to the trace log.
		 */
		@Override
		public String toString() {
			return "ValueDescriptor [stringValue=" + stringValue
					+ ", numberValue=" + numberValue + ", jsonObjectValue="
					+ jsonObjectValue + ", jsonArrayValue=" + jsonArrayValue
					+ ", childStringValue=" + childStringValue
					+ ", childJsonObjectValue=" + childJsonObjectValue
					+ ", string=" + string + ", child=" + child + ", number="
					+ number + ", jsonArray=" + jsonArray + ", jsonObject="
					+ jsonObject + ", childJsonObject=" + childJsonObject + "]";
		}		
	}
}

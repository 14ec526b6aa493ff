/*
 * Static helpers that turn Jira issues, worklogs, comments, projects, issue types, event types,
 * plugin enum patterns and transaction-log entries into nested Map structures. Those maps are
 * keyed by path-like strings built as '/' + object type text + '/' + identity, and the helpers
 * also turn submitted form JSON back into issue create and update calls. Read paths fetch objects
 * through managers obtained from ComponentAccessor, then either fill the maps directly or hand
 * JSON to SolFormConverter, with link actions supplied by SolUrlGenerator. Create and edit forms
 * combine REST v2 create or edit metadata, fetched over HTTP from the configured base URL through
 * JiraConnector, with issue JSON built in process by the REST bean builder. Write paths collect
 * values into IssueInputParameters, resolving names to ids, and run IssueService validation before
 * the create or update, copying any failures into a caller-supplied error map.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.rest.v2.issue.IncludedFields;
import com.atlassian.jira.rest.v2.issue.IssueBean;
import com.atlassian.jira.rest.v2.issue.IssueBeanBuilder2;
import com.atlassian.jira.rest.v2.issue.builder.BeanBuilderFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.sal.api.net.Request;

import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.ao.SolTransactionLog;
import de.galmelin.jira.plugins.sol.beans.FilterParameters;
import de.galmelin.jira.plugins.sol.beans.TransactionLogFilterResult;
import de.galmelin.jira.plugins.sol.clients.JiraConnector;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.enums.SolObjectPattern;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;
import de.galmelin.jira.plugins.sol.enums.SystemFieldType;
import de.galmelin.jira.plugins.sol.exceptions.SolException;
import de.galmelin.jira.plugins.sol.rest.bean.SolEventHandlerBean;
import de.galmelin.jira.plugins.sol.services.SolEntityService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolRestDataUtil {

	private final static Logger	LOG	= LoggerFactory.getLogger(SolRestDataUtil.class);

	/**
	 * Private constructor, so the class is used only through its static methods and cannot be
	 * instantiated from outside.
	 */
	private SolRestDataUtil() {}

	// Builds a form description from the bean's getter/setter pairs.
	public static Map<String, Object> getFormMapFromBean(final Object bean) {
		// Only public methods are seen because getMethods is used; that includes inherited ones
		// and those declared by Object, so the main loop always runs at least once and the 'form'
		// entry is always set.
		final Class<? extends Object> klass = bean.getClass();

		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final Map<String, Object> map = new HashMap<String, Object>();
		final List<Map<String, Object>> attributeValues = new ArrayList<Map<String, Object>>();

		// getMethods returns methods in no particular order, so the 'position' numbers given to
		// attributes follow that order rather than declaration order.
		final Method[] methods = klass.getMethods();
		int position = 0;

		// Index of method names used only to test whether a matching setter exists; overloaded
		// names collapse to one entry, which is enough for a presence check.
		final Map<String, Object> methodMap = new HashMap<String, Object>();
		for (final Method method : methods) {
			methodMap.put(method.getName(), method);
		}

		for (final Method method : methods) {
			final Map<String, Object> attribute = new HashMap<String, Object>();

			try {
				final String name = method.getName();
				// Stays empty for names that start with neither 'get' nor 'is', setters included,
				// and the length test below then rejects them.
				String key = "";

				if (!StringUtils.equals(name, "getClass")) {
					if (name.startsWith("get")) {
						key = name.substring(3);
					}
					else if (name.startsWith("is")) {
						key = name.substring(2);
					}

					// The setter name is built from the still-capitalised suffix, so getName looks
					// for setName and isActive looks for setActive; a property with no setter is
					// left out of the form.
					final String setterName = "set" + key;
					if (methodMap.containsKey(setterName)) {

						// Accepts only no-argument getters whose suffix starts upper-case, so a
						// method like getaway or a getter taking parameters is skipped.
						if ((key.length() > 0) && Character.isUpperCase(key.charAt(0)) && (method.getParameterTypes().length == 0)) {
							// Lower-cases the first letter the JavaBeans way: 'X' becomes 'x' and
							// 'Name' becomes 'name', but 'URL' stays 'URL' because its second
							// letter is also upper-case.
							if (key.length() == 1) {
								key = key.toLowerCase();
							}
							else if (!Character.isUpperCase(key.charAt(1))) {
								key = key.substring(0, 1).toLowerCase() + key.substring(1);
							}

							LOG.debug("[TWXC]key: " + key);
							LOG.debug("[TWXC]method: " + name);

							// Incremented before the getter is invoked, so if invoke throws, the
							// attribute is dropped but its number is used up and the next
							// attribute skips it.
							position++;
							attribute.put("attribute", key);
							// Type is the lower-cased simple name of the getter's return type,
							// e.g. String gives 'string' and boolean gives 'boolean'.
							attribute.put("type", StringUtils.lowerCase(method.getReturnType().getSimpleName()));
							// Reads the property from the given bean; a null value is sent as the
							// empty string, anything else goes through String.valueOf.
							final Object value = method.invoke(bean, (Object[]) null);
							attribute.put("value", value != null ? String.valueOf(value) : "");

							// Zero-padded to four digits so positions sort as text: 7 becomes
							// '0007'; leftPad never truncates, so a five-digit position stays five
							// digits.
							attribute.put("position", StringUtils.leftPad(String.valueOf(position), 4, "0"));

							attributeValues.add(attribute);
						}
					}
				}
			} catch (final Exception e) {
				// A reflection failure for one method is logged and the loop moves on to the next
				// method, so one failing getter does not abort the whole form.
				LOG.error(e.getMessage(), e);
			}

			// Put again on every iteration with the same values; the attributeValues list is
			// stored by reference, so attributes added in later iterations still appear in the
			// result.
			map.put("title", "Form for " + klass.getSimpleName());
			map.put("attributevalues", attributeValues);

			outerMap.put("form", map);
		}

		LOG.debug("[TWXC]outerMap: " + outerMap);
		return outerMap;
	}

	/**
	 * Looks the issue up ignoring key case, serialises it with getIssueData, and lets
	 * SolFormConverter build the attribute-value structure under '/' + lower-cased ISSUE pattern
	 * text + '/' + the key exactly as passed in.
	 */
	public static Map<String, Object> getIssueDetailAttributeValues(final BeanBuilderFactory beanBuilderFactory, final String issueKey) {

		final IssueManager issueManager = SolRestDataUtil.getIssueManager();
		final MutableIssue issue = issueManager.getIssueByKeyIgnoreCase(issueKey);

		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.ISSUE.toString()) + "/" + issueKey;

		final String data = getIssueData(beanBuilderFactory, issueKey);
		LOG.debug("[TWXC][getIssueDetailAttributeValues] data:\n" + data);
		// getIssueData does its own case-insensitive lookup, so data is null when the issue does
		// not exist or its JSON could not be written; both cases return an empty map without
		// calling the converter.
		if (data != null) {
			final JSONObject issueData = new JSONObject(data);
			final JSONObject casdata = SolFormConverter.getIssueDetailAttributeValues(issue, issueData, baseKey);
			return casdata.toMap();
		}
		return Collections.emptyMap();
	}

	/**
	 * Worklog counterpart of the issue detail lookup: the key must parse as a long, and an
	 * unparseable key or an unknown id both yield an empty map.
	 */
	public static Map<String, Object> getWorklogDetailAttributeValues(final String key, final JiraConnector jiraConnector, final HttpServletRequest request) {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.WORKLOG.toString()) + "/" + key;

		// parseLong logs and returns null for non-numeric input such as 'abc' or for a null key,
		// so no exception reaches the caller.
		final Long worklogId = parseLong(key);
		if (worklogId != null) {
			final WorklogManager worklogManager = SolRestDataUtil.getWorklogManager();
			final Worklog worklog = worklogManager.getById(worklogId);
			if (worklog != null) {
				final JSONObject casdata = SolFormConverter.getWorklogDetailAttributeValues(worklog, baseKey);
				return casdata.toMap();
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Same flow as the worklog variant, resolving the numeric key through
	 * CommentManager.getCommentById.
	 */
	public static Map<String, Object> getCommentDetailAttributeValues(final String key, final JiraConnector jiraConnector, final HttpServletRequest request) {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.COMMENT.toString()) + "/" + key;

		final Long commentId = parseLong(key);
		if (commentId != null) {
			final CommentManager commentManager = SolRestDataUtil.getCommentManager();
			final Comment comment = commentManager.getCommentById(commentId);
			if (comment != null) {
				final JSONObject casdata = SolFormConverter.getCommentDetailAttributeValues(comment, baseKey);
				return casdata.toMap();
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Log entries come from the transaction-log DAO of entityService and use int ids, so the key
	 * goes through parseInt; a value above Integer.MAX_VALUE fails parsing and the method returns
	 * an empty map.
	 */
	public static Map<String, Object> getLogEntryDetailAttributeValues(final SolEntityService entityService, final String accountId, final String key,
			final JiraConnector jiraConnector, final HttpServletRequest request) {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.LOGENTRY.toString()) + "/" + key;

		final Integer logEntryId = parseInt(key);
		if (logEntryId != null) {
			final SolTransactionLog logEntry = entityService.getTransactionLogDao().findById(logEntryId);
			if (logEntry != null) {
				final JSONObject casdata = SolFormConverter.getLogEntryDetailAttributeValues(logEntry, baseKey);
				return casdata.toMap();
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Builds the header view of one issue: the result always has 'title' and 'detail', but
	 * 'detail' stays an empty map when the key matches no issue.
	 */
	public static Map<String, Object> getIssueDetails(final String issueKey) {
		final IssueManager issueManager = SolRestDataUtil.getIssueManager();
		final String baseKey = "/" + SolObjectPattern.ISSUE.lowercase() + "/";

		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final Map<String, Object> detailmap = new HashMap<String, Object>();
		final String title = SolObjectPattern.ISSUE.capitalize();
		outerMap.put("title", title);

		final MutableIssue issue = issueManager.getIssueByKeyIgnoreCase(issueKey);
		if (issue != null) {
			// Uses the key stored on the issue, not the caller's text, so a lookup with different
			// letter case still puts the stored key into 'key' and 'identity'.
			final String key = baseKey + issue.getKey();
			detailmap.put("key", key);
			detailmap.put("type", SolObjectPattern.ISSUE.name());
			detailmap.put("identity", issue.getKey());
			detailmap.put("title", issue.getSummary());
			// Gives the view one relation type that points at the attribute-value view;
			// getRelationTypes prefixes this key with '/attributevalues'.
			detailmap.put("relationtypes", SolRestDataUtil.getRelationTypes("attributevalues", key));
		}
		outerMap.put("detail", detailmap);
		return outerMap;
	}

	/**
	 * Same header shape as getIssueDetails; here key and identity reuse the caller's string, so
	 * input '007' stays '007' even though the lookup used the parsed value 7.
	 */
	public static Map<String, Object> getWorklogDetails(final String worklogIdAsString) {
		final WorklogManager worklogManager = SolRestDataUtil.getWorklogManager();
		final String baseKey = "/" + SolObjectPattern.WORKLOG.lowercase() + "/";

		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final Map<String, Object> detailmap = new HashMap<String, Object>();
		final String title = SolObjectPattern.WORKLOG.capitalize();
		outerMap.put("title", title);

		final Long worklogId = parseLong(worklogIdAsString);
		if (worklogId != null) {
			final Worklog worklog = worklogManager.getById(worklogId);
			if (worklog != null) {
				final String key = baseKey + worklogIdAsString;
				detailmap.put("key", key);
				detailmap.put("type", SolObjectPattern.WORKLOG.name());
				detailmap.put("identity", worklogIdAsString);
				// A worklog has no summary here, so its title is just the capitalised pattern
				// name.
				detailmap.put("title", SolObjectPattern.WORKLOG.capitalize());
				detailmap.put("relationtypes", SolRestDataUtil.getRelationTypes("attributevalues", key));
			}
		}
		outerMap.put("detail", detailmap);
		return outerMap;
	}

	/**
	 * Comment header, built the same way as the worklog header with CommentManager as the source.
	 */
	public static Map<String, Object> getCommentDetails(final String commentIdAsString) {
		final CommentManager commentManager = SolRestDataUtil.getCommentManager();
		final String baseKey = "/" + SolObjectPattern.COMMENT.lowercase() + "/";

		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final Map<String, Object> detailmap = new HashMap<String, Object>();
		final String title = SolObjectPattern.COMMENT.capitalize();
		outerMap.put("title", title);

		final Long commentId = parseLong(commentIdAsString);
		if (commentId != null) {
			final Comment comment = commentManager.getCommentById(commentId);
			if (comment != null) {
				final String key = baseKey + commentIdAsString;
				detailmap.put("key", key);
				detailmap.put("type", SolObjectPattern.COMMENT.name());
				detailmap.put("identity", commentIdAsString);
				detailmap.put("title", SolObjectPattern.COMMENT.capitalize());
				detailmap.put("relationtypes", SolRestDataUtil.getRelationTypes("attributevalues", key));
			}
		}
		outerMap.put("detail", detailmap);
		return outerMap;
	}

	/**
	 * Log-entry header; the id must fit an int, and 'detail' stays empty when parsing fails or the
	 * DAO finds no entry.
	 */
	public static Map<String, Object> getLogEntryDetails(final SolEntityService entityService, final String accountId, final String logEntryIdAsString) {
		final String baseKey = "/" + SolObjectPattern.LOGENTRY.lowercase() + "/";

		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final Map<String, Object> detailmap = new HashMap<String, Object>();
		final String title = SolObjectPattern.LOGENTRY.capitalize();
		outerMap.put("title", title);

		final Integer logEntryId = parseInt(logEntryIdAsString);
		if (logEntryId != null) {
			final SolTransactionLog logEntry = entityService.getTransactionLogDao().findById(logEntryId);
			if (logEntry != null) {
				final String key = baseKey + logEntryIdAsString;
				detailmap.put("key", key);
				detailmap.put("type", SolObjectPattern.LOGENTRY.name());
				detailmap.put("identity", logEntryIdAsString);
				detailmap.put("title", SolObjectPattern.LOGENTRY.capitalize());
				detailmap.put("relationtypes", SolRestDataUtil.getRelationTypes("attributevalues", key));
			}
		}
		outerMap.put("detail", detailmap);
		return outerMap;
	}

	/**
	 * Returns a one-element list describing a single relation type; its actions key is '/' +
	 * lower-cased type + key, e.g. type 'attributevalues' with key '/x/1' gives
	 * '/attributevalues/x/1'.
	 */
	public static List<Map<String, Object>> getRelationTypes(final String type, final String key) {
		final List<Map<String, Object>> relationTypes = new ArrayList<Map<String, Object>>();
		final Map<String, Object> relation = new HashMap<String, Object>();
		final String fullKey = "/" + StringUtils.lowerCase(type) + key;
		relation.put("type", type);
		// StringUtils.capitalize upper-cases only the first character, so 'attributevalues' is
		// shown as 'Attributevalues'.
		relation.put("typedescription", StringUtils.capitalize(type));
		relation.put("actions", SolUrlGenerator.getObjectDetailActions(StringUtils.capitalize(type), fullKey));
		relationTypes.add(relation);
		return relationTypes;
	}

	/**
	 * Same structure as getRelationTypes except that the actions come from
	 * SolUrlGenerator.getObjectDetailAttributeActions.
	 */
	public static List<Map<String, Object>> getRelationDetailsTypes(final String type, final String key) {
		final List<Map<String, Object>> relationTypes = new ArrayList<Map<String, Object>>();
		final Map<String, Object> relation = new HashMap<String, Object>();
		final String fullKey = "/" + StringUtils.lowerCase(type) + key;
		relation.put("type", type);
		relation.put("typedescription", StringUtils.capitalize(type));
		relation.put("actions", SolUrlGenerator.getObjectDetailAttributeActions(StringUtils.capitalize(type), fullKey));
		relationTypes.add(relation);
		return relationTypes;
	}

	/**
	 * Reads a field's current value from an issue: custom fields are recognised by the
	 * 'customfield_' id prefix, system fields by matching their display name through
	 * SystemFieldType.getEnum; a null field or an unmatched name gives null.
	 */
	public static Object getValueFromField(final Issue issue, final OrderableField<?> field) {
		if (field == null) {
			LOG.warn("[TWXC][getValueFromField] field is null");
			return null;
		}
		LOG.debug("[TWXC][getValueFromField] fieldname is " + field.getName());
		if (StringUtils.startsWith(field.getId(), "customfield_")) {
			// The cast relies on the id prefix, which Jira gives to custom fields; the raw custom
			// field value object is returned.
			return issue.getCustomFieldValue((CustomField) field);
		}

		// Lookup is by field name, not id, so several constants such as FIXVERSION, FIXVERSIONS
		// and FIXFORVERSION lead to the same getter.
		final SystemFieldType fieldType = SystemFieldType.getEnum(field.getName());
		if (fieldType != null) {
			switch (fieldType) {
			case AFFECTEDVERSION:
				return issue.getAffectedVersions();
			case AFFECTEDVERSIONS:
				return issue.getAffectedVersions();

			case ASSIGNEE:
				// User-valued fields are reduced to the user name, and a missing user stays null
				// instead of throwing.
				return issue.getAssignee() != null ? issue.getAssignee().getName() : null;

			case COMPONENTS:
				return issue.getComponents();

			case CREATED:
				return issue.getCreated();

			case CREATOR:
				return issue.getCreator();

			case DESCRIPTION:
				return issue.getDescription();

			case DUEDATE:
				return issue.getDueDate();

			case ENVIRONMENT:
				return issue.getEnvironment();

			case ESTIMATE:
				return issue.getEstimate();

			case FIXFORVERSION:
				return issue.getFixVersions();
			case FIXVERSION:
				return issue.getFixVersions();
			case FIXVERSIONS:
				return issue.getFixVersions();

			case ID:
				return issue.getId();

			case TYPE:
				return issue.getIssueType();
			case ISSUETYPE:
				return issue.getIssueType();

			case KEY:
				return issue.getKey();
			case ISSUEKEY:
				return issue.getKey();

			case LABELS:
				// A null or empty label set yields null; otherwise formatLabels gives one
				// comma-separated string.
				return issue.getLabels() != null && !issue.getLabels().isEmpty() ? formatLabels(issue.getLabels()) : null;

			case ORIGINALESTIMATE:
				return issue.getOriginalEstimate();

			case PRIORITY:
				// Priority is returned by its name, while STATUS, TYPE and PROJECT return the Jira
				// objects themselves.
				return issue.getPriority() != null ? issue.getPriority().getName() : null;

			case PROJECT:
				return issue.getProjectObject();

			case REPORTER:
				return issue.getReporter() != null ? issue.getReporter().getName() : null;

			case RESOLUTION:
				return issue.getResolution();

			case RESOLUTIONDATE:
				return issue.getResolutionDate();

			case SECURITYLEVEL:
				// Only the security level id is returned, not a level object.
				return issue.getSecurityLevelId();

			case STATUS:
				return issue.getStatus();

			case SUMMARY:
				return issue.getSummary();

			case TIMESPENT:
				return issue.getTimeSpent();

			case UPDATED:
				return issue.getUpdated();

			case VOTES:
				return issue.getVotes();

			case WATCHES:
				return issue.getWatches();

			// SystemFieldType constants with no case here fall through to the null below.
			default:
				break;
			}
		}
		return null;
	}

	/**
	 * Joins label texts by prefixing every label with ', ' and stripping the first prefix: labels
	 * a and b give ', a, b' and then 'a, b'; order is the set's iteration order.
	 */
	private static String formatLabels(final Set<Label> labels) {
		final StringBuilder builder = new StringBuilder();
		for (final Label label : labels) {
			builder.append(", " + label.getLabel());
		}
		return StringUtils.removeStart(builder.toString(), ", ");
	}

	/**
	 * Lists every SolObjectPattern constant except ALL and APPLICATIONOBJECT itself, each keyed
	 * under '/' + lower-cased APPLICATIONOBJECT text + '/'.
	 */
	public static Map<String, Object> getObjectListOfApplicationObject() {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.APPLICATIONOBJECT.toString()) + "/";
		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
		for (final SolObjectPattern objectPattern : SolObjectPattern.values()) {
			if ((objectPattern != SolObjectPattern.ALL) && (objectPattern != SolObjectPattern.APPLICATIONOBJECT)) {
				final Map<String, Object> map = new HashMap<String, Object>();
				final String key = baseKey + StringUtils.lowerCase(objectPattern.toString());
				// Title is the pattern text lower-cased with its first letter capitalised, so a
				// text 'ISSUETYPE' would show as 'Issuetype'.
				final String title = StringUtils.capitalize(StringUtils.lowerCase(objectPattern.toString()));
				map.put("key", key);
				map.put("type", SolObjectPattern.APPLICATIONOBJECT.toString());
				// Identity keeps the pattern text unchanged, while key uses its lower-cased form.
				map.put("identity", objectPattern.toString());
				map.put("title", title);
				map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));
				objectList.add(map);
			}
		}
		outerMap.put("list", objectList);
		return outerMap;
	}

	/**
	 * Lists every issue type of the instance; key and identity use the issue type id, title its
	 * name, and 'list' is always present.
	 */
	public static Map<String, Object> getObjectListOfIssueType() {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.ISSUETYPE.toString()) + "/";
		final ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
		for (final IssueType issueType : constantsManager.getAllIssueTypeObjects()) {
			final Map<String, Object> map = new HashMap<String, Object>();
			final String key = baseKey + issueType.getId();
			final String title = issueType.getName();
			map.put("key", key);
			map.put("type", SolObjectPattern.ISSUETYPE.toString());
			map.put("identity", issueType.getId());
			map.put("title", title);
			map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));
			objectList.add(map);
		}
		outerMap.put("list", objectList);
		return outerMap;
	}

	/**
	 * Project-scoped variant listing only the issue types of that project; an unknown project key
	 * returns a map with no 'list' entry at all.
	 */
	public static Map<String, Object> getObjectListOfIssueTypeForProject(final String projectKey) {
		final Map<String, Object> outerMap = new HashMap<String, Object>();

		final ProjectManager projectManager = SolRestDataUtil.getProjectManager();
		final Project project = projectManager.getProjectByCurrentKeyIgnoreCase(projectKey);
		if (project != null) {
			final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.ISSUETYPE.toString()) + "/";
			final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
			for (final IssueType issueType : project.getIssueTypes()) {
				final Map<String, Object> map = new HashMap<String, Object>();
				final String key = baseKey + issueType.getId();
				final String title = issueType.getName();
				map.put("key", key);
				map.put("type", SolObjectPattern.ISSUETYPE.toString());
				map.put("identity", issueType.getId());
				map.put("title", title);
				map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));
				objectList.add(map);
			}
			outerMap.put("list", objectList);
		}
		return outerMap;
	}

	/**
	 * Lists all issues of a project by loading each issue id one at a time; an unknown project
	 * gives a map without 'list'.
	 */
	public static Map<String, Object> getObjectListOfIssuesForProject(final String projectKey) {
		final Map<String, Object> outerMap = new HashMap<String, Object>();

		final ProjectManager projectManager = SolRestDataUtil.getProjectManager();
		final IssueManager issueManager = SolRestDataUtil.getIssueManager();
		final Project project = projectManager.getProjectByCurrentKeyIgnoreCase(projectKey);
		if (project != null) {
			final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.ISSUE.toString()) + "/";
			final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
			// Falls back to an empty collection if the id query fails, so the result then holds an
			// empty 'list'.
			final Collection<Long> issueIds = getIssueIdsByProject(project);
			for (final Long issueId : issueIds) {
				final MutableIssue issue = issueManager.getIssueObject(issueId);
				final Map<String, Object> map = new HashMap<String, Object>();
				final String key = baseKey + issue.getKey();
				final String title = issue.getSummary();
				map.put("key", key);
				map.put("type", SolObjectPattern.ISSUE.toString());
				map.put("identity", issue.getKey());
				map.put("title", title);
				// Adds the status name as an extra 'status' entry, as
				// getObjectListOfIssuesByChangeNumber also does.
				map.put("status", issue.getStatus().getName());
				map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));
				objectList.add(map);
			}
			outerMap.put("list", objectList);
		}
		return outerMap;
	}

	/**
	 * Lists the worklogs of an issue found with getIssueByCurrentKey rather than the
	 * case-insensitive lookup used by the detail methods; each row also embeds the worklog's
	 * attribute values.
	 */
	public static Map<String, Object> getObjectListOfWorklogsForIssue(final String issueKey) {
		final Map<String, Object> outerMap = new HashMap<String, Object>();

		final WorklogManager worklogManager = SolRestDataUtil.getWorklogManager();
		final IssueManager issueManager = SolRestDataUtil.getIssueManager();
		final Issue issue = issueManager.getIssueByCurrentKey(issueKey);
		if (issue != null) {
			final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.WORKLOG.toString()) + "/";

			final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
			final List<Worklog> worklogs = worklogManager.getByIssue(issue);
			for (final Worklog worklog : worklogs) {
				final Map<String, Object> map = new HashMap<String, Object>();
				final String key = baseKey + worklog.getId();
				// Title is the pattern text + '-' + worklog id, e.g. id 10200 gives the pattern
				// text followed by '-10200'.
				final String title = SolObjectPattern.WORKLOG.toString() + "-" + worklog.getId();
				map.put("key", key);
				map.put("type", SolObjectPattern.WORKLOG.toString());
				map.put("identity", worklog.getId());
				map.put("title", title);
				map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));

				// Reuses the detail converter and takes detailattributevalues.attributevalues from
				// its output; getJSONObject and getJSONArray throw JSONException if the converter
				// output lacks those keys.
				final JSONObject worklogDetailAttributeValues = SolFormConverter.getWorklogDetailAttributeValues(worklog, baseKey);
				final JSONObject detailAttributeValues = worklogDetailAttributeValues.getJSONObject("detailattributevalues");
				final JSONArray attributeValues = detailAttributeValues.getJSONArray("attributevalues");
				if (attributeValues != null) {
					// toList turns the JSONArray into plain Lists and Maps, so the whole result is
					// made of Java collections.
					map.put("attributevalues", attributeValues.toList());
				}
				else {
					map.put("attributevalues", Collections.emptyList());
				}

				objectList.add(map);
			}
			outerMap.put("list", objectList);
		}
		return outerMap;
	}

	/**
	 * Same list shape as the worklog list, without embedded attribute values.
	 */
	public static Map<String, Object> getObjectListOfCommentsForIssue(final String issueKey) {
		final Map<String, Object> outerMap = new HashMap<String, Object>();

		final CommentManager commentManager = SolRestDataUtil.getCommentManager();
		final IssueManager issueManager = SolRestDataUtil.getIssueManager();
		final Issue issue = issueManager.getIssueByCurrentKey(issueKey);
		if (issue != null) {
			final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.COMMENT.toString()) + "/";

			final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
			final List<Comment> comments = commentManager.getComments(issue);
			for (final Comment comment : comments) {
				final Map<String, Object> map = new HashMap<String, Object>();
				final String key = baseKey + comment.getId();
				final String title = SolObjectPattern.COMMENT.toString() + "-" + comment.getId();
				map.put("key", key);
				map.put("type", SolObjectPattern.COMMENT.toString());
				map.put("identity", comment.getId());
				map.put("title", title);
				map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));
				objectList.add(map);
			}
			outerMap.put("list", objectList);
		}
		return outerMap;
	}

	/**
	 * Builds 'HAS' relations from an issue to its comments; here the detailrelations entry is
	 * present with an empty relations list even when the issue key is unknown.
	 */
	public static Map<String, Object> getObjectRelationIssueHasComment(final String issueKey) {
		final CommentManager commentManager = SolRestDataUtil.getCommentManager();
		final IssueManager issueManager = SolRestDataUtil.getIssueManager();
		final Issue issue = issueManager.getIssueByCurrentKey(issueKey);

		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final Map<String, Object> detailRelationsMap = new HashMap<String, Object>();
		final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();

		if (issue != null) {
			final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.COMMENT.toString()) + "/";

			final List<Comment> comments = commentManager.getComments(issue);
			for (final Comment comment : comments) {
				final Map<String, Object> map = new HashMap<String, Object>();
				final String relatedObjectKey = baseKey + comment.getId();
				// Relation key joins the owner path and the related path around 'HAS': key ABC-1
				// and comment 10 give '/' + issue text + '/abc-1/HAS' + '/' + comment text +
				// '/10'; only the issue key is lower-cased, not the marker.
				final String key = "/" + StringUtils.lowerCase(SolObjectPattern.ISSUE.toString()) + "/" + StringUtils.lowerCase(issueKey) + "/" + "HAS" + relatedObjectKey;
				final String title = SolObjectPattern.COMMENT.toString() + "-" + comment.getId();
				map.put("key", key);
				// Status '00' and the empty info and status strings are fixed values for every
				// comment relation row.
				map.put("status", "00");
				map.put("role", "HAS");
				map.put("relatedobjectkey", relatedObjectKey);
				map.put("relatedobjecttype", SolObjectPattern.COMMENT.toString());
				map.put("relatedobjectidentity", comment.getId());
				map.put("relatedobjecttitle", title);
				map.put("relatedobjectdescription", "Jira issue comment");
				map.put("relatedobjectinfo", "");
				map.put("relatedobjectstatus", "");
				// Actions point at the related comment's own key, not at the relation key.
				map.put("actions", SolUrlGenerator.getObjectDetailActions(title, relatedObjectKey));
				objectList.add(map);
			}
		}

		detailRelationsMap.put("relations", objectList);
		outerMap.put("detailrelations", detailRelationsMap);
		return outerMap;
	}

	/**
	 * Worklog relations of an issue; when the key is unknown the returned map is empty, without a
	 * detailrelations entry.
	 */
	public static Map<String, Object> getObjectRelationIssueHasWorklog(final String issueKey) {
		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final Map<String, Object> detailRelationsMap = new HashMap<String, Object>();

		final WorklogManager worklogManager = SolRestDataUtil.getWorklogManager();
		final IssueManager issueManager = SolRestDataUtil.getIssueManager();
		final Issue issue = issueManager.getIssueByCurrentKey(issueKey);
		if (issue != null) {
			final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.WORKLOG.toString()) + "/";

			final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
			final List<Worklog> worklogs = worklogManager.getByIssue(issue);
			for (final Worklog worklog : worklogs) {
				final Map<String, Object> map = new HashMap<String, Object>();
				final String relatedObjectKey = baseKey + worklog.getId();
				final String key = "/" + StringUtils.lowerCase(SolObjectPattern.ISSUE.toString()) + "/" + StringUtils.lowerCase(issueKey) + "/" + "HAS" + relatedObjectKey;
				final String title = SolObjectPattern.WORKLOG.toString() + "-" + worklog.getId();
				map.put("key", key);
				map.put("status", "00");
				map.put("role", "HAS");
				map.put("relatedobjectkey", relatedObjectKey);
				map.put("relatedobjecttype", SolObjectPattern.WORKLOG.toString());
				map.put("relatedobjectidentity", worklog.getId());
				map.put("relatedobjecttitle", title);
				map.put("relatedobjectdescription", "Jira issue worklog");
				map.put("relatedobjectinfo", "");
				map.put("relatedobjectstatus", "");
				map.put("actions", SolUrlGenerator.getObjectDetailActions(title, relatedObjectKey));
				objectList.add(map);
			}
			detailRelationsMap.put("relations", objectList);
			outerMap.put("detailrelations", detailRelationsMap);
		}
		return outerMap;
	}

	/**
	 * Relations from an issue to transaction-log entries of one account; a loglevel of '*' leaves
	 * the status filter unset, any other value is used as the status filter.
	 */
	public static Map<String, Object> getObjectRelationIssueHasLogEntry(final SolEntityService entityService, final String accountId, final String issueKey,
			final String loglevel) {
		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final Map<String, Object> detailRelationsMap = new HashMap<String, Object>();

		final FilterParameters filterParameters = new FilterParameters();
		filterParameters.setFilterAccount(accountId);
		filterParameters.setFilterIssueKey(issueKey);
		if (!StringUtils.equals(loglevel, "*")) {
			filterParameters.setFilterStatus(loglevel);
		}
		// Only page 1 of the filter result is read, so entries beyond the first page are not in
		// the relations.
		filterParameters.setPage(1);

		// The issue key is lower-cased into the base key; getLogEntryRelationList then appends
		// 'HAS' and the log entry path.
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.ISSUE.toString()) + "/" + StringUtils.lowerCase(issueKey) + "/";
		final List<Map<String, Object>> objectList = getLogEntryRelationList(entityService, filterParameters, baseKey);

		detailRelationsMap.put("relations", objectList);
		outerMap.put("detailrelations", detailRelationsMap);
		return outerMap;
	}

	/**
	 * Same as the issue variant but filters by object key and builds the base key from the
	 * caller's object type, lower-cased.
	 */
	public static Map<String, Object> getObjectRelationRemoteObjectHasLogEntry(final SolEntityService entityService, final String accountId, final String objectType,
			final String remoteObject, final String loglevel) {
		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final Map<String, Object> detailRelationsMap = new HashMap<String, Object>();

		final FilterParameters filterParameters = new FilterParameters();
		filterParameters.setFilterAccount(accountId);
		filterParameters.setFilterObjectKey(remoteObject);
		if (!StringUtils.equals(loglevel, "*")) {
			filterParameters.setFilterStatus(loglevel);
		}
		filterParameters.setPage(1);

		final String baseKey = "/" + StringUtils.lowerCase(objectType) + "/" + StringUtils.lowerCase(remoteObject) + "/";
		final List<Map<String, Object>> objectList = getLogEntryRelationList(entityService, filterParameters, baseKey);

		detailRelationsMap.put("relations", objectList);
		outerMap.put("detailrelations", detailRelationsMap);
		return outerMap;
	}

	/**
	 * Runs the DAO filter once and turns each returned SolTransactionLog into a HAS relation row
	 * under baseKey.
	 */
	private static List<Map<String, Object>> getLogEntryRelationList(final SolEntityService entityService, final FilterParameters filterParameters, final String baseKey) {
		final String mainKey = "/" + StringUtils.lowerCase(SolObjectPattern.LOGENTRY.toString()) + "/";
		final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();

		final TransactionLogFilterResult filterResult = entityService.getTransactionLogDao().findByFilter(filterParameters);
		LOG.debug("[TWXC][getLogEntryRelationList] filterResult: " + filterResult);
		for (final SolTransactionLog transactionLog : filterResult.getTransactionLogs()) {
			final Map<String, Object> map = new HashMap<String, Object>();
			final String relatedObjectKey = mainKey + transactionLog.getID();
			final String key = baseKey + "HAS" + relatedObjectKey;
			final String title = SolObjectPattern.LOGENTRY.toString() + "-" + transactionLog.getID();
			map.put("key", key);
			map.put("status", "00");
			map.put("role", "HAS");
			map.put("relatedobjectkey", relatedObjectKey);
			map.put("relatedobjecttype", SolObjectPattern.LOGENTRY.toString());
			map.put("relatedobjectidentity", transactionLog.getID());
			map.put("relatedobjecttitle", title);
			map.put("relatedobjectdescription", "Transaction Logentry");
			map.put("relatedobjectinfo", "");
			// Unlike the comment and worklog relations, the related object's status is filled from
			// the log entry.
			map.put("relatedobjectstatus", transactionLog.getStatus());
			map.put("actions", SolUrlGenerator.getObjectDetailActions(title, relatedObjectKey));
			objectList.add(map);
		}
		return objectList;
	}

	/**
	 * Lists every project from ProjectManager with the project key as identity and its name as
	 * title.
	 */
	public static Map<String, Object> getObjectListOfProject() {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.PROJECT.toString()) + "/";
		final ProjectManager projectManager = SolRestDataUtil.getProjectManager();
		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
		for (final Project project : projectManager.getProjectObjects()) {
			final Map<String, Object> map = new HashMap<String, Object>();
			final String key = baseKey + project.getKey();
			final String title = project.getName();
			map.put("key", key);
			map.put("type", SolObjectPattern.PROJECT.toString());
			map.put("identity", project.getKey());
			map.put("title", title);
			map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));
			objectList.add(map);
		}
		outerMap.put("list", objectList);
		return outerMap;
	}

	/**
	 * Lists every event type; key and identity use the event type id, title its name.
	 */
	public static Map<String, Object> getObjectListOfEventTypes() {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.EVENT.toString()) + "/";
		final EventTypeManager eventTypeManager = ComponentAccessor.getEventTypeManager();
		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
		for (final EventType eventType : eventTypeManager.getEventTypes()) {
			final Map<String, Object> map = new HashMap<String, Object>();
			final String key = baseKey + eventType.getId();
			final String title = eventType.getName();
			map.put("key", key);
			map.put("type", SolObjectPattern.EVENT.toString());
			map.put("identity", eventType.getId());
			map.put("title", title);
			map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));
			objectList.add(map);
		}
		outerMap.put("list", objectList);
		return outerMap;
	}

	/**
	 * Lists the SolActivityPattern constants in enum order, titled as lower-case text with a
	 * capital first letter.
	 */
	public static Map<String, Object> getObjectListOfActivityPattern() {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.ACTIVITYPATTERN.toString()) + "/";
		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
		for (final SolActivityPattern pattern : SolActivityPattern.values()) {
			final Map<String, Object> map = new HashMap<String, Object>();
			final String key = baseKey + StringUtils.lowerCase(pattern.toString());
			final String title = StringUtils.capitalize(StringUtils.lowerCase(pattern.toString()));
			map.put("key", key);
			map.put("type", SolObjectPattern.ACTIVITYPATTERN.toString());
			map.put("identity", pattern.toString());
			map.put("title", title);
			map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));
			objectList.add(map);
		}
		outerMap.put("list", objectList);
		return outerMap;
	}

	/**
	 * Same construction as the activity pattern list, applied to SolEventPattern.
	 */
	public static Map<String, Object> getObjectListOfEventPattern() {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.EVENTPATTERN.toString()) + "/";
		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
		for (final SolEventPattern pattern : SolEventPattern.values()) {
			final Map<String, Object> map = new HashMap<String, Object>();
			final String key = baseKey + StringUtils.lowerCase(pattern.toString());
			final String title = StringUtils.capitalize(StringUtils.lowerCase(pattern.toString()));
			map.put("key", key);
			map.put("type", SolObjectPattern.EVENTPATTERN.toString());
			map.put("identity", pattern.toString());
			map.put("title", title);
			map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));
			objectList.add(map);
		}
		outerMap.put("list", objectList);
		return outerMap;
	}

	/**
	 * Lists SolOperationPattern constants under the key prefix of the OPERATION object pattern.
	 */
	public static Map<String, Object> getObjectListOfOperationPattern() {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.OPERATION.toString()) + "/";
		final Map<String, Object> outerMap = new HashMap<String, Object>();
		final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
		for (final SolOperationPattern pattern : SolOperationPattern.values()) {
			final Map<String, Object> map = new HashMap<String, Object>();
			final String key = baseKey + StringUtils.lowerCase(pattern.toString());
			final String title = StringUtils.capitalize(StringUtils.lowerCase(pattern.toString()));
			map.put("key", key);
			map.put("type", SolObjectPattern.OPERATION.toString());
			map.put("identity", pattern.toString());
			map.put("title", title);
			map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));
			objectList.add(map);
		}
		outerMap.put("list", objectList);
		return outerMap;
	}

	public static Map<String, Object> getObjectListOfWorklog(final SolObjectPattern subObjectPattern) {
		return null;
	}

	/**
	 * Returns the project's issue ids, or an empty list when the query throws
	 * GenericEntityException, after logging the project.
	 */
	private static Collection<Long> getIssueIdsByProject(final Project project) {
		final IssueManager issueManager = SolRestDataUtil.getIssueManager();
		Collection<Long> issueIds = Collections.emptyList();
		try {
			issueIds = issueManager.getIssueIdsForProject(project.getId());
		}
		catch (final GenericEntityException e) {
			LOG.error("[TWXC]Cannot get issueids from project: " + project);
		}
		return issueIds;
	}

	/**
	 * Turns an event handler's stored data JSON into the reflection-based form: host, port, path,
	 * method and body are copied into a SolEventHandlerBean and read back through
	 * getFormMapFromBean.
	 */
	public static Map<String, Object> getFormMap(final SolEventHandler solEventHandler) {
		final SolEventHandlerBean bean = new SolEventHandlerBean();
		final String dataString = solEventHandler.getData();
		final JSONObject data = new JSONObject(dataString);
		// optString yields an empty string for a missing key, so absent settings show as blank
		// values; malformed JSON makes the JSONObject constructor throw JSONException.
		final String host = data.optString("host");
		final String port = data.optString("port");
		final String path = data.optString("path");
		final String method = data.optString("method");
		final String body = data.optString("body");
		bean.setHost(host);
		bean.setPort(port);
		bean.setPath(path);
		bean.setMethod(method);
		bean.setBody(body);
		return getFormMapFromBean(bean);
	}

	/**
	 * Collects the fields shown on the create screen for this issue's context, in tab order then
	 * item order, skipping items whose isShow is false for the issue.
	 */
	public static List<OrderableField<?>> getFieldsForCreate(final Issue issueObject) {
		final List<OrderableField<?>> fields = new ArrayList<OrderableField<?>>();
		final FieldScreenRenderer fieldScreenRenderer = ComponentAccessor.getFieldScreenRendererFactory().getFieldScreenRenderer(issueObject, IssueOperations.CREATE_ISSUE_OPERATION);
		for (final FieldScreenRenderTab fieldScreenRenderTab : fieldScreenRenderer.getFieldScreenRenderTabs()) {
			for (final FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : fieldScreenRenderTab.getFieldScreenRenderLayoutItems()) {
				if (fieldScreenRenderLayoutItem.isShow(issueObject)) {
					fields.add(fieldScreenRenderLayoutItem.getOrderableField());
				}
			}
		}
		return fields;
	}

	/**
	 * Create form for a project and issue type under '/' + issue text + '/' + lower-cased project
	 * key + '/' + lower-cased type id; when the metadata call yields null an empty map is
	 * returned.
	 */
	public static Map<String, Object> getIssueCreateFormMap(final String projectKey, final String issueTypeId, final JiraConnector jiraConnector,
			final HttpServletRequest request) {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.ISSUE.toString()) + "/" + StringUtils.lowerCase(projectKey) + "/"
				+ StringUtils.lowerCase(issueTypeId);

		final String issueMeta = getIssueCreateMeta(projectKey, issueTypeId, jiraConnector, request);
		if (issueMeta != null) {
			final JSONObject metadata = new JSONObject(issueMeta);
			final JSONObject casdata = SolFormConverter.convertIssueCreateMetaToCASStructure(metadata, baseKey);
			return casdata.toMap();
		}
		return Collections.emptyMap();
	}

	private static String getIssueCreateMeta(final String projectKey, final String issueTypeId, final JiraConnector jiraConnector,
			final HttpServletRequest request) {
		// Asks the REST v2 createmeta resource for one project and one issue type, with field
		// details expanded.
		final String path = "/rest/api/2/issue/createmeta?projectKeys=" + projectKey + "&issuetypeIds=" + issueTypeId + "&expand=projects.issuetypes.fields";
		// The call goes over HTTP to the jira.baseurl application property rather than in process,
		// passing the incoming request to JiraConnector.
		final String url = SolRestDataUtil.getApplicationProperties().getString("jira.baseurl") + path;
		LOG.debug("[TWXC]getIssueCreateMeta calling: " + url);
		String result = null;
		try {
			result = jiraConnector.executeHttpCall(Request.MethodType.GET, url, null, null, request);
		}
		catch (final SolException e) {
			// A failed call is logged and leaves result null, which the caller treats as no form.
			LOG.error("[TWXC]REST call to self failed: ", e);
		}
		// The guard avoids building the possibly large log string when debug logging is off.
		if (LOG.isDebugEnabled()) {
			LOG.debug("[TWXC]getIssueCreateMeta result: " + result);
		}
		return result;
	}

	/**
	 * Edit form combining the editmeta REST response with in-process issue JSON; the empty map is
	 * returned when the editmeta call yields null.
	 */
	public static Map<String, Object> getIssueEditFormMap(final BeanBuilderFactory beanBuilderFactory, final String issueKey, final JiraConnector jiraConnector,
			final HttpServletRequest request) {
		// Unlike the create form, the issue key goes into the base key without lower-casing.
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.ISSUE.toString()) + "/" + issueKey;

		final String issueMeta = getIssueEditMeta(issueKey, jiraConnector, request);
		final String data = getIssueData(beanBuilderFactory, issueKey);

		if (issueMeta != null) {
			final JSONObject metadata = new JSONObject(issueMeta);
			final JSONObject issueData = new JSONObject(data);
			final JSONObject casdata = SolFormConverter.convertIssueEditMetaToCASStructure(issueData, metadata, baseKey);
			return casdata.toMap();
		}
		return Collections.emptyMap();
	}

	private static String getIssueEditMeta(final String issueKey, final JiraConnector jiraConnector, final HttpServletRequest request) {
		// Editmeta is requested for the issue key as passed in, again through the configured base
		// URL.
		final String path = "/rest/api/2/issue/" + issueKey + "/editmeta";
		final String url = SolRestDataUtil.getApplicationProperties().getString("jira.baseurl") + path;
		LOG.debug("[TWXC]getIssueEditMeta for issue: " + issueKey);
		String result = null;
		try {
			result = jiraConnector.executeHttpCall(Request.MethodType.GET, url, null, null, request);
		}
		catch (final SolException e) {
			LOG.error("[TWXC]REST call to self failed: ", e);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("[TWXC]getIssueEditMeta result: " + result);
		}
		return result;
	}

	/**
	 * Builds issue JSON in process with the REST v2 bean builder, including all fields by default
	 * plus the 'schema' and 'names' expansions, and serialises it with Jackson; an unknown key or
	 * a serialisation failure gives null.
	 */
	private static String getIssueData(final BeanBuilderFactory beanBuilderFactory, final String issueKey) {
		final MutableIssue issue = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase(issueKey);
		LOG.debug("[TWXC]getIssueData for issue: " + issueKey);
		if (issue == null) {
			return null;
		}

		final JiraBaseUrls jiraBaseUrls = ComponentAccessor.getComponentOfType(JiraBaseUrls.class);
		// Links inside the bean are built from the REST API 2 base URL supplied by JiraBaseUrls.
		final UriBuilder uriBuilder = UriBuilder.fromPath(jiraBaseUrls.restApi2BaseUrl());

		final IncludedFields include = IncludedFields.includeAllByDefault(null);
		final IssueBeanBuilder2 issueBeanBuilder = beanBuilderFactory.newIssueBeanBuilder2(include, "schema,names", uriBuilder);
		final IssueBean bean = issueBeanBuilder.build(issue);
		String json = null;
		final ObjectWriter objectWriter = new ObjectMapper().writer();
		try {
			json = objectWriter.writeValueAsString(bean);
		}
		catch (final Exception e) {
			LOG.error("[TWXC]Could not generate json for issue", e);
		}
		return json;
	}

	/**
	 * Creates an issue from form JSON shaped as
	 * {form:{attributevalues:[{attribute,value,type,child}]}}; returns {key: newKey} on success,
	 * the sorted error map on failure, and an empty map when form or attributevalues is missing.
	 */
	public static Map<String, Object> createIssueFromJSON(final ApplicationUser user, final String projectKey, final String issueTypeId, final JSONObject json,
			final JiraConnector jiraConnector, final HttpServletRequest request) {

		// A TreeMap keeps error keys sorted as text, so 'Error 10' sorts before 'Error 2'.
		final Map<String, Object> errors = new TreeMap<String, Object>();

		final IssueService issueService = SolRestDataUtil.getIssueService();
		final CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
		final FieldManager fieldManager = ComponentAccessor.getFieldManager();
		final Project project = SolRestDataUtil.getProjectManager().getProjectByCurrentKeyIgnoreCase(projectKey);

		// An unknown project is reported under the single key 'error' before any form processing.
		if (project == null) {
			errors.put("error", "project with key: " + projectKey + " does not exist");
			return errors;
		}

		if (json.has("form")) {
			final JSONObject form = json.optJSONObject("form");
			if (form.has("attributevalues")) {
				final JSONArray attributevalues = form.getJSONArray("attributevalues");

				final IssueInputParameters issueInputParams = issueService.newIssueInputParameters();
				issueInputParams.setProjectId(project.getId());
				// Project and type are set first; addSystemFieldValue has no case that changes
				// either of them.
				issueInputParams.setIssueTypeId(issueTypeId);

				for (int i = 0; i < attributevalues.length(); i++) {
					String valueAsString = null;
					final JSONObject field = attributevalues.optJSONObject(i);
					final String fieldId = field.optString("attribute");
					final Object value = field.opt("value");
					final String type = field.optString("type");
					final String child = field.optString("child");
					LOG.trace(fieldId);
					// Custom fields are identified by id prefix and skipped when the id is unknown
					// or the value is absent.
					if (StringUtils.startsWith(fieldId, "customfield_")) {
						LOG.trace("[TWXC]... is customfield");
						final CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
						if ((customField != null) && (value != null)) {
							if (value instanceof String) {
								// A string typed 'array' is split on commas, StringUtils.split
								// dropping empty pieces: 'a,,b' gives ['a','b'].
								if (StringUtils.equalsIgnoreCase(type, "array")) {
									LOG.trace(fieldId + " = " + value);
									issueInputParams.addCustomFieldValue(fieldId, StringUtils.split((String) value, ","));
								}
								else {
									LOG.trace(fieldId + " = " + value);
									issueInputParams.addCustomFieldValue(fieldId, (String) value);
								}
							}
							else {
								// Non-string values are converted by the field's own custom field
								// type and then added as a single value.
								valueAsString = customField.getCustomFieldType().getStringFromSingularObject(value);
								LOG.trace(fieldId + " = " + valueAsString);
								issueInputParams.addCustomFieldValue(fieldId, valueAsString);
							}
							// For option-with-child fields the child goes in under the extra
							// parameter id fieldId + ':1', e.g. customfield_10100:1, next to the
							// parent value.
							if (StringUtils.equalsIgnoreCase(type, "option-with-child") && StringUtils.isNotBlank(child)) {
								LOG.trace(fieldId + ":1 = " + child);
								issueInputParams.addCustomFieldValue(fieldId + ":1", child);
							}
						}
					}
					else {
						// Any other attribute is treated as a system field and dispatched on its
						// name by addSystemFieldValue.
						final Field systemField = fieldManager.getField(fieldId);
						LOG.trace(fieldId + " = " + value);
						addSystemFieldValue(systemField, fieldId, value, issueInputParams, project);
					}
				}

				// If the form supplied no reporter, the acting user's key becomes the reporter.
				if (StringUtils.isEmpty(issueInputParams.getReporterId())) {
					issueInputParams.setReporterId(user.getKey());
				}

				// createTicket writes validation or creation failures into errors and returns
				// null, so a non-empty errors map decides the result.
				final Issue issue = createTicket(user, issueInputParams, errors);
				if (errors.isEmpty() && (issue != null)) {
					final Map<String, Object> result = new HashMap<String, Object>();
					result.put("key", issue.getKey());
					return result;
				}
				return errors;
			}
		}

		return Collections.emptyMap();
	}

	/**
	 * Updates an existing issue from the same form shape; returns {key} on success or the error
	 * map, and an empty map when the issue cannot be read for the user or the form is missing.
	 */
	public static Map<String, Object> updateIssueFromJSON(final ApplicationUser user, final String issueKey, final JSONObject json,
			final JiraConnector jiraConnector, final HttpServletRequest request) {

		final IssueService issueService = SolRestDataUtil.getIssueService();
		// The key is upper-cased before lookup, and IssueService.getIssue only gives a valid
		// result for an issue the user may see.
		final IssueService.IssueResult issueResult = issueService.getIssue(user, StringUtils.upperCase(issueKey));
		if (issueResult.isValid()) {
			final MutableIssue issue = issueResult.getIssue();
			final CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
			final FieldManager fieldManager = ComponentAccessor.getFieldManager();
			final Project project = issue.getProjectObject();

			final Map<String, Object> errors = new TreeMap<String, Object>();
			if (json.has("form")) {
				final JSONObject form = json.optJSONObject("form");
				if (form.has("attributevalues")) {
					final JSONArray attributevalues = form.getJSONArray("attributevalues");

					final IssueInputParameters issueInputParams = issueService.newIssueInputParameters();
					issueInputParams.setProjectId(project.getId());
					// The issue's own project and current issue type are put into the parameters
					// before the form values are added.
					issueInputParams.setIssueTypeId(issue.getIssueType().getId());

					for (int i = 0; i < attributevalues.length(); i++) {
						String valueAsString = null;
						final JSONObject field = attributevalues.optJSONObject(i);
						final String fieldId = field.optString("attribute");
						final Object value = field.opt("value");
						final String type = field.optString("type");
						final String child = field.optString("child");
						LOG.trace(fieldId);
						if (StringUtils.startsWith(fieldId, "customfield_")) {
							LOG.trace("[TWXC]... is customfield");
							final CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
							// Unlike the create path, an entry is processed even when its value is
							// null; null is not a String, so it goes to
							// getStringFromSingularObject.
							if (customField != null) {
								if (value instanceof String) {
									if (StringUtils.equalsIgnoreCase(type, "array")) {
										LOG.trace(fieldId + ": " + value);
										issueInputParams.addCustomFieldValue(fieldId, StringUtils.split((String) value, ","));
									}
									else {
										LOG.trace(fieldId + ": " + value);
										issueInputParams.addCustomFieldValue(fieldId, (String) value);
									}
								}
								else {
									valueAsString = customField.getCustomFieldType().getStringFromSingularObject(value);
									LOG.trace(fieldId + ": " + valueAsString);
									issueInputParams.addCustomFieldValue(fieldId, valueAsString);
								}
								if (StringUtils.equalsIgnoreCase(type, "option-with-child") && StringUtils.isNotBlank(child)) {
									LOG.trace(fieldId + ":1 = " + child);
									issueInputParams.addCustomFieldValue(fieldId + ":1", child);
								}
							}
						}
						else {
							final Field systemField = fieldManager.getField(fieldId);
							LOG.trace(fieldId + ": " + value);
							addSystemFieldValue(systemField, fieldId, value, issueInputParams, project);
						}
					}

					// Keeps the current reporter when the form named none; an issue without
					// reporter leaves the parameter empty.
					if (StringUtils.isEmpty(issueInputParams.getReporterId()) && (issue.getReporter() != null)) {
						issueInputParams.setReporterId(issue.getReporter().getKey());
					}

					// editTicket runs validateUpdate then update and reports failures into errors.
					final Issue updatedIssue = editTicket(user, issue.getId(), issueInputParams, errors);
					if (errors.isEmpty() && (updatedIssue != null)) {
						final Map<String, Object> result = new HashMap<String, Object>();
						result.put("key", updatedIssue.getKey());
						return result;
					}
					return errors;
				}
			}
		}

		return Collections.emptyMap();
	}

	/**
	 * Maps one system field, chosen by its attribute name, onto IssueInputParameters; the
	 * assignee, reporter, description, environment, summary, labels and due date branches cast the
	 * value to String.
	 */
	public static void addSystemFieldValue(final Field field, final String fieldName, final Object fieldValue,
			final IssueInputParameters inputParams, final Project project) {

		switch (fieldName) {
		case "assignee":
			// The assignee text may be a user name or a mail address, resolved through UserHelper.
			inputParams.setAssigneeId(UserHelper.getUserByNameOrMail((String) fieldValue));
			break;
		case "fixVersions":
			// A ready-made Long[] of version ids is used as is; anything else is resolved as
			// version names of the project.
			if (fieldValue instanceof Long[]) {
				inputParams.setFixVersionIds((Long[]) fieldValue);
			}
			else {
				inputParams.setFixVersionIds(getVersionIds(fieldValue, project, fieldName));
			}
			break;
		// 'versions' fills the affected versions, as opposed to the fix versions above.
		case "versions":
			if (fieldValue instanceof Long[]) {
				inputParams.setAffectedVersionIds((Long[]) fieldValue);
			}
			else {
				inputParams.setAffectedVersionIds(getVersionIds(fieldValue, project, fieldName));
			}
			break;
		case "components":
			if (fieldValue instanceof Long[]) {
				inputParams.setComponentIds((Long[]) fieldValue);
			}
			else {
				inputParams.setComponentIds(getComponentIds(fieldValue, project, fieldName));
			}
			break;
		case "description":
			inputParams.setDescription((String) fieldValue);
			break;
		case "environment":
			inputParams.setEnvironment((String) fieldValue);
			break;
		case "priority":
			// Priority and resolution accept a name or an id string and become null when nothing
			// matches.
			inputParams.setPriorityId(getPriorityId(fieldValue, fieldName));
			break;
		case "reporter":
			inputParams.setReporterId(UserHelper.getUserByNameOrMail((String) fieldValue));
			break;
		case "resolution":
			inputParams.setResolutionId(getResolutionId(fieldValue, fieldName));
			break;
		case "summary":
			inputParams.setSummary((String) fieldValue);
			break;
		case "labels":
			// Labels are passed as an action parameter array rather than through a setter: 'a,b'
			// gives ['a','b'].
			final String[] labels = StringUtils.split((String) fieldValue, ",");
			inputParams.getActionParameters().put("labels", labels);
			break;
		case "duedate":
			// Due dates arrive as ISO-8601 dates and are converted to the date-picker format by
			// DateTimeUtils.
			final String dueDate = DateTimeUtils.convertIso8601DateToJiraDatePickerFormat((String) fieldValue);
			inputParams.setDueDate(dueDate);
			break;
		default:
			// Unknown attribute names are logged at info level and otherwise ignored.
			LOG.info("[TWXC]ignoring field " + fieldName);
		}
	}

	/**
	 * Accepts one name-or-id string or any Iterable, which a JSONArray is, and returns the ids
	 * that resolve; null input, only blanks or no matches give null rather than an empty array.
	 */
	private static Long[] getComponentIds(final Object componentAsObject, final Project project, final String fieldName) {
		final List<Long> componentIdsInList = new ArrayList<Long>();
		if (componentAsObject != null) {
			if (componentAsObject instanceof String) {
				addAsComponentId(componentIdsInList, (String) componentAsObject, project, fieldName);
			}
			else if (componentAsObject instanceof Iterable) {
				for (final Object componentNameOrId : (Iterable<?>) componentAsObject) {
					// Elements are stringified, so a numeric JSON id such as 10500 is tried as a
					// component name first and then as an id.
					addAsComponentId(componentIdsInList, String.valueOf(componentNameOrId), project, fieldName);
				}
			}
		}

		return asLongArray(componentIdsInList);
	}

	/**
	 * Blank entries are skipped and unknown components are dropped without any error entry.
	 */
	private static void addAsComponentId(final List<Long> componentIdsInList, final String componentNameOrId, final Project project, final String fieldName) {
		if (StringUtils.isNotBlank(componentNameOrId)) {
			final ProjectComponent component = SolRestDataUtil.getProjectComponent(componentNameOrId, project.getId());
			if (component != null) {
				componentIdsInList.add(component.getId());
			}
		}
	}

	/**
	 * The value must be a String; blank text gives null, otherwise getResolution tries it as a
	 * name and then as an id.
	 */
	private static String getResolutionId(final Object resolutionAsObject, final String fieldName) {
		final String resolutionAsString = (String) resolutionAsObject;
		if (StringUtils.isNotBlank(resolutionAsString)) {
			final Resolution resolution = SolRestDataUtil.getResolution(resolutionAsString);
			if (resolution != null) {
				return resolution.getId();
			}
		}
		return null;
	}

	/**
	 * Same pattern for priority, matched by getPriority against name or id.
	 */
	private static String getPriorityId(final Object priorityAsObject, final String fieldName) {
		final String priorityAsString = (String) priorityAsObject;
		if (StringUtils.isNotBlank(priorityAsString)) {
			final Priority priority = SolRestDataUtil.getPriority(priorityAsString);
			if (priority != null) {
				return priority.getId();
			}
		}
		return null;
	}

	/**
	 * Versions are looked up only by name inside the given project, so an id string matches only a
	 * version named that way.
	 */
	private static Long[] getVersionIds(final Object versionsAsObject, final Project project, final String fieldName) {
		final List<Long> versionIdsInList = new ArrayList<Long>();
		if (versionsAsObject != null) {
			if (versionsAsObject instanceof String) {
				addAsVersionId(versionIdsInList, (String) versionsAsObject, project, fieldName);
			}
			else if (versionsAsObject instanceof Iterable) {
				for (final Object versionName : (Iterable<?>) versionsAsObject) {
					addAsVersionId(versionIdsInList, String.valueOf(versionName), project, fieldName);
				}
			}

		}
		return asLongArray(versionIdsInList);
	}

	private static void addAsVersionId(final List<Long> versionIdsInList, final String versionName, final Project project, final String fieldName) {
		if (StringUtils.isNotBlank(versionName)) {
			// A name with no version in this project returns null and the entry is skipped.
			final Version version = SolRestDataUtil.getVersionManager().getVersion(project.getId(), versionName);
			if (version != null) {
				versionIdsInList.add(version.getId());
			}
		}
	}

	/**
	 * Returns null for a null or empty list, so the setter receives null rather than a zero-length
	 * array.
	 */
	private static Long[] asLongArray(final List<Long> list) {
		if ((list != null) && !list.isEmpty()) {
			return list.toArray(new Long[list.size()]);
		}
		return null;
	}

	/**
	 * Linear scan over all priorities; the first whose name or id equals the text exactly, case
	 * included, is returned, otherwise null.
	 */
	public static Priority getPriority(final String nameOrId) {
		LOG.debug("[TWXC][getPriority] searching for: " + nameOrId);
		final PriorityManager priorityManager = SolRestDataUtil.getPriorityManager();
		for (final Priority priority : priorityManager.getPriorities()) {
			if (StringUtils.equals(priority.getName(), nameOrId) || StringUtils.equals(priority.getId(), nameOrId)) {
				return priority;
			}
		}
		return null;
	}

	/**
	 * Tries the text as a resolution name first and as an id second, returning null when neither
	 * matches.
	 */
	public static Resolution getResolution(final String nameOrId) {
		final ResolutionManager resolutionManager = SolRestDataUtil.getResolutionManager();
		Resolution resolution = resolutionManager.getResolutionByName(nameOrId);
		if (resolution == null) {
			resolution = resolutionManager.getResolution(nameOrId);
		}
		LOG.debug("[TWXC][getVersion] found resolution: " + (resolution == null ? "null" : resolution.getName()));
		return resolution;
	}

	/**
	 * Looks the component up by name within the project; only if that fails and the text is all
	 * digits is it fetched by id, and the id lookup does not take projectId.
	 */
	public static ProjectComponent getProjectComponent(final String nameOrId, final Long projectId) {
		ProjectComponent component = SolRestDataUtil.getProjectComponentManager().findByComponentName(projectId, nameOrId);
		// isDigits is false for null, empty or signed text, so such values never reach the id
		// lookup.
		if ((component == null) && NumberUtils.isDigits(nameOrId)) {
			try {
				component = SolRestDataUtil.getProjectComponentManager().find(NumberUtils.toLong(nameOrId));
			}
			catch (final EntityNotFoundException e) {
				// A missing id is logged at trace level only and leaves component null.
				LOG.trace("[TWXC][getProjectComponent] Could not find component with id " + nameOrId, e);
			}
		}
		LOG.debug("[TWXC][getProjectComponent] found component: " + (component == null ? "null" : component.getName()));
		return component;
	}

	/**
	 * Linear scan over all statuses matched exactly by name or id; the first match wins, otherwise
	 * null.
	 */
	public static Status getStatus(final String nameOrId) {
		final StatusManager statusManager = SolRestDataUtil.getStatusManager();
		for (final Status status : statusManager.getStatuses()) {
			if (StringUtils.equals(status.getName(), nameOrId) || StringUtils.equals(status.getId(), nameOrId)) {
				return status;
			}
		}
		return null;
	}

	/**
	 * These accessors fetch Jira components from ComponentAccessor at each call; nothing is cached
	 * in this class.
	 */
	public static ApplicationProperties getApplicationProperties() {
		return ComponentAccessor.getApplicationProperties();
	}

	public static ProjectManager getProjectManager() {
		return ComponentAccessor.getProjectManager();
	}

	public static SubTaskManager getSubTaskManager() {
		return ComponentAccessor.getSubTaskManager();
	}

	public static WorklogManager getWorklogManager() {
		return ComponentAccessor.getWorklogManager();
	}

	public static CommentManager getCommentManager() {
		return ComponentAccessor.getCommentManager();
	}

	public static IssueManager getIssueManager() {
		return ComponentAccessor.getIssueManager();
	}

	public static IssueService getIssueService() {
		return ComponentAccessor.getIssueService();
	}

	public static IssueTypeManager getIssueTypeManager() {
		return ComponentAccessor.getComponentOfType(IssueTypeManager.class);
	}

	public static VersionManager getVersionManager() {
		return ComponentAccessor.getVersionManager();
	}

	public static PriorityManager getPriorityManager() {
		return ComponentAccessor.getComponentOfType(PriorityManager.class);
	}

	public static ResolutionManager getResolutionManager() {
		return ComponentAccessor.getComponentOfType(ResolutionManager.class);
	}

	public static ProjectComponentManager getProjectComponentManager() {
		return ComponentAccessor.getProjectComponentManager();
	}

	public static GroupManager getGroupManager() {
		return ComponentAccessor.getGroupManager();
	}

	public static ProjectRoleManager getProjectRoleManager() {
		return ComponentAccessor.getComponentOfType(ProjectRoleManager.class);
	}

	public static StatusManager getStatusManager() {
		return ComponentAccessor.getComponentOfType(StatusManager.class);
	}

	public static IssueLinkTypeManager getIssueLinkTypeManager() {
		return ComponentAccessor.getComponentOfType(IssueLinkTypeManager.class);
	}

	public static IssueLinkManager getIssueLinkManager() {
		return ComponentAccessor.getIssueLinkManager();
	}

	public static JiraAuthenticationContext getAuthenticationContext() {
		return ComponentAccessor.getJiraAuthenticationContext();
	}

	/**
	 * Two-step create: validateCreate first, and only a valid result reaches create; a failure at
	 * either step copies its reasons into errors via handleErrors and returns null.
	 */
	public static Issue createTicket(final ApplicationUser user, final IssueInputParameters issueInputParams, final Map<String, Object> errors) {

		final IssueService.CreateValidationResult createValidationResult = SolRestDataUtil.getIssueService().validateCreate(user, issueInputParams);
		if (createValidationResult.isValid()) {
			// create takes the validation result, which carries the validated parameters.
			final IssueService.IssueResult createResult = SolRestDataUtil.getIssueService().create(user, createValidationResult);
			if (createResult.isValid()) {
				final MutableIssue mutableIssue = createResult.getIssue();
				final String issueKey = mutableIssue.getKey();
				LOG.debug("[TWXC][createTicket] Sucessfully created new issue: " + issueKey);
				return mutableIssue;
			}
			else {
				final ErrorCollection errorCollection = createResult.getErrorCollection();
				final String errorPrefix = "createResult";
				handleErrors(errors, errorCollection, errorPrefix);
			}
		}
		else {
			final ErrorCollection errorCollection = createValidationResult.getErrorCollection();
			final String errorPrefix = "createValidationResult";
			handleErrors(errors, errorCollection, errorPrefix);
		}
		return null;
	}

	/**
	 * Sub-task variant: validation includes the parent id, and after a successful create the new
	 * issue is linked to its parent through SubTaskManager.
	 */
	public static Issue createSubTicket(final ApplicationUser user, final Long parentIssueId, final IssueInputParameters issueInputParams,
			final Map<String, Object> errors) {

		final IssueService.CreateValidationResult createValidationResult = SolRestDataUtil.getIssueService().validateSubTaskCreate(user, parentIssueId, issueInputParams);
		if (createValidationResult.isValid()) {
			final IssueService.IssueResult createResult = SolRestDataUtil.getIssueService().create(user, createValidationResult);
			if (createResult.isValid()) {
				final MutableIssue mutableIssue = createResult.getIssue();
				final String issueKey = mutableIssue.getKey();
				final Issue parentIssue = SolRestDataUtil.getIssueManager().getIssueObject(parentIssueId);
				try {
					// A failing link is only logged; the created sub-task is still returned and
					// errors stays untouched.
					SolRestDataUtil.getSubTaskManager().createSubTaskIssueLink(parentIssue, mutableIssue, user);
				}
				catch (final CreateException e) {
					LOG.error("[TWXC][createSubTicket] Failed to link subtask: " + mutableIssue.getKey() + " to parent with id: " + parentIssueId, e);
				}
				LOG.debug("[TWXC][createSubTicket] Sucessfully created new subtask: " + issueKey + " with parentId: " + parentIssueId);
				return mutableIssue;
			}
			else {
				final ErrorCollection errorCollection = createResult.getErrorCollection();
				final String errorPrefix = "createResult";
				handleErrors(errors, errorCollection, errorPrefix);
			}
		}
		else {
			final ErrorCollection errorCollection = createValidationResult.getErrorCollection();
			final String errorPrefix = "createValidationResult";
			handleErrors(errors, errorCollection, errorPrefix);
		}
		return null;
	}

	/**
	 * Update counterpart of createTicket: validateUpdate, then update, with errors collected from
	 * whichever step fails and null returned in that case.
	 */
	public static Issue editTicket(final ApplicationUser user, final Long issueId, final IssueInputParameters issueInputParams, final Map<String, Object> errors) {
		final IssueService.UpdateValidationResult updateValidationResult = SolRestDataUtil.getIssueService().validateUpdate(user, issueId, issueInputParams);
		if (updateValidationResult.isValid()) {
			final IssueService.IssueResult updateResult = SolRestDataUtil.getIssueService().update(user, updateValidationResult);
			if (updateResult.isValid()) {
				final MutableIssue mutableIssue = updateResult.getIssue();
				final String issueKey = mutableIssue.getKey();
				LOG.debug("[TWXC][editTicket] Sucessfully edited issue: " + issueKey);
				return mutableIssue;
			}
			else {
				// Logs the passed user and the logged-in user names before collecting the update
				// errors.
				final ApplicationUser loggedInUser = SolRestDataUtil.getAuthenticationContext().getLoggedInUser();
				LOG.error("[TWXC][editTicket] Failed edited issue with user: " + user.getName() + " and loggedInUser: " + loggedInUser.getName());
				final ErrorCollection errorCollection = updateResult.getErrorCollection();
				final String errorPrefix = "editResult";
				handleErrors(errors, errorCollection, errorPrefix);
			}
		}
		else {
			final ErrorCollection errorCollection = updateValidationResult.getErrorCollection();
			final String errorPrefix = "editValidationResult";
			handleErrors(errors, errorCollection, errorPrefix);
		}
		return null;
	}

	/**
	 * Flattens an ErrorCollection into errors as 'Error 1', 'Error 2' and so on: reasons first,
	 * then general messages, then field errors. One reason, one message and two field errors give
	 * Error 1 to Error 4; numbering restarts at 1 per call, so a second call into the same map
	 * overwrites earlier keys.
	 */
	private static void handleErrors(final Map<String, Object> errors, final ErrorCollection errorCollection, final String errorPrefix) {
		int count = 1;
		for (final ErrorCollection.Reason error : errorCollection.getReasons()) {
			// A Reason is stored through its toString, which for this enum is its constant name.
			errors.put(String.format("Error %s", String.valueOf(count)), error.toString());
			LOG.debug(errorPrefix + " Reason: " + error);
			count++;
		}

		for (final String error : errorCollection.getErrorMessages()) {
			errors.put(String.format("Error %s", String.valueOf(count)), error);
			LOG.debug(errorPrefix + " ErrorMessage: " + error);
			count++;
		}

		for (final Map.Entry<String, String> errorEntry : errorCollection.getErrors().entrySet()) {
			// Field errors are stored as 'field - message' so the field id stays visible in the
			// flat map.
			final String msg = errorEntry.getKey() + " - " + errorEntry.getValue();
			errors.put(String.format("Error %s", String.valueOf(count)), msg);
			LOG.debug(errorPrefix + " Error: " + msg);
			count++;
		}
	}

	/**
	 * Lists issues that SolIssueSearch finds for a change number as the given user; a null or
	 * empty change number returns a map without 'list'.
	 */
	public static Map<String, Object> getObjectListOfIssuesByChangeNumber(final ApplicationUser user, final String changeNumber) {
		final Map<String, Object> outerMap = new HashMap<String, Object>();
		if (StringUtils.isNotEmpty(changeNumber)) {
			final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.ISSUE.toString()) + "/";
			final List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
			final List<Issue> issues = SolIssueSearch.getIssuesByChangeNumber(changeNumber, user);
			for (final Issue issue : issues) {
				final Map<String, Object> map = new HashMap<String, Object>();
				final String key = baseKey + issue.getKey();
				final String title = issue.getSummary();
				map.put("key", key);
				map.put("type", SolObjectPattern.ISSUE.toString());
				map.put("identity", issue.getKey());
				map.put("title", title);
				map.put("status", issue.getStatus().getName());
				map.put("actions", SolUrlGenerator.getObjectDetailActions(title, key));
				objectList.add(map);
			}
			outerMap.put("list", objectList);
		}
		return outerMap;
	}

	public static Map<String, Object> getWorklogCreateFormMap(final String issueKey, final JiraConnector jiraConnector, final HttpServletRequest request) {
		return null;
	}

	public static Map<String, Object> createWorklogFromJSON(final ApplicationUser user, final String issueKey, final JSONObject json, final JiraConnector jiraConnector,
			final HttpServletRequest request) {

		new JiraServiceContextImpl(user);

		final WorklogService worklogService = ComponentAccessor.getComponent(WorklogService.class);

		return null;
	}

	public static Map<String, Object> getWorklogEditFormMap(final String issueKey, final String worklogIdAsString, final JiraConnector jiraConnector,
			final HttpServletRequest request) {
		return null;
	}

	public static Map<String, Object> updateWorklogFromJSON(final ApplicationUser currentUser, final String issueKey, final String worklogIdAsString,
			final JSONObject json, final JiraConnector jiraConnector, final HttpServletRequest request) {
		return null;
	}

	/**
	 * Comment create form built by the converter from the issue key alone under '/' + comment text
	 * + '/' + lower-cased issue key; no issue lookup happens here.
	 */
	public static Map<String, Object> getCommentCreateFormMap(final String issueKey, final JiraConnector jiraConnector, final HttpServletRequest request) {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.COMMENT.toString()) + "/" + StringUtils.lowerCase(issueKey);
		final JSONObject casdata = SolFormConverter.getCommentCreateMeta(issueKey, baseKey);
		return casdata.toMap();
	}

	public static Map<String, Object> createCommentFromJSON(final ApplicationUser currentUser, final String issueKey, final JSONObject json, final JiraConnector jiraConnector,
			final HttpServletRequest request) {
		return null;
	}

	/**
	 * Comment edit form keyed by lower-cased issue key and comment id; a non-numeric or unknown
	 * comment id gives an empty map.
	 */
	public static Map<String, Object> getCommentEditFormMap(final String issueKey, final String commentIdAsString, final JiraConnector jiraConnector,
			final HttpServletRequest request) {
		final String baseKey = "/" + StringUtils.lowerCase(SolObjectPattern.COMMENT.toString()) + "/" + StringUtils.lowerCase(issueKey) + "/" + commentIdAsString;
		final Long commentId = parseLong(commentIdAsString);
		if (commentId != null) {
			final CommentManager commentManager = SolRestDataUtil.getCommentManager();
			final Comment comment = commentManager.getCommentById(commentId);
			if (comment != null) {
				final JSONObject casdata = SolFormConverter.getCommentEditMeta(issueKey, comment, baseKey);
				return casdata.toMap();
			}
		}
		return Collections.emptyMap();
	}

	public static Map<String, Object> updateCommentFromJSON(final ApplicationUser currentUser, final String issueKey, final String commentIdAsString,
			final JSONObject json, final JiraConnector jiraConnector, final HttpServletRequest request) {
		return null;
	}

	/**
	 * Returns null instead of throwing when the text is not a valid long, logging the failure at
	 * error level.
	 */
	private static Long parseLong(final String key) {
		Long value = null;
		try {
			value = Long.parseLong(key);
		}
		catch (final NumberFormatException e) {
			LOG.error("[TWXC]Could not parse " + key + " as long", e);
		}
		return value;
	}

	/**
	 * Int counterpart of parseLong, used for transaction-log ids; null on failure.
	 */
	private static Integer parseInt(final String key) {
		Integer value = null;
		try {
			value = Integer.parseInt(key);
		}
		catch (final NumberFormatException e) {
			LOG.error("[TWXC]Could not parse " + key + " as integer", e);
		}
		return value;
	}
}

/*
 * Creates and updates tickets in an OTRS generic-interface REST web service for a Jira issue, and
 * records the result back on the issue. Every configuration lookup is keyed by a context string
 * from ConfigurationManager, and that same string names the custom field holding the ticket ID.
 * Creation fills a request from the issue, field mappings and defaults, POSTs it, and then saves
 * the returned ticket ID and adds a remote link. Updating needs an existing ticket ID and PATCHes
 * the ticket. Failures come back as an OTRSResponse carrying an error message rather than as
 * exceptions.
 */
package de.galmelin.jira.plugins.otrs.util;

import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import de.galmelin.jira.plugins.otrs.ao.entities.DefaultFieldValue;
import de.galmelin.jira.plugins.otrs.ao.entities.FieldMapping;
import de.galmelin.jira.plugins.otrs.model.OTRSAttachment;
import de.galmelin.jira.plugins.otrs.model.OTRSRequest;
import de.galmelin.jira.plugins.otrs.model.OTRSResponse;
import de.galmelin.jira.plugins.otrs.settings.ConfigurationManager;

import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds only the three injected services, so every call reads its configuration for the context at
 * the time of the call.
 */
public class OTRSHelper {

	private static final Logger LOG = Logger.getLogger(OTRSHelper.class);

	/**
	 * Message key used when the response body is missing or cannot be turned into ticket
	 * information.
	 */
	private static final String OTRS_ERROR_COULD_NOT_READ_RESPONSE = "otrs.error.could.not.read.response";

	/**
	 * The two reason keys below are resolved to text and passed as the cause into
	 * getErrorFromJsonResponse.
	 */
	private static final String OTRS_ERROR_REASON_TICKETID_MISSING = "otrs.error.reason.ticketid.missing";
	private static final String OTRS_ERROR_REASON_TICKETID_OR_TICKETNUMBER_NULL = "otrs.error.reason.ticketid.or.ticketnumber.null";
	/**
	 * The digit suffix on these keys matches the number of arguments each is given: TICKET1 gets
	 * one, TICKET2 two and TICKET3 three.
	 */
	private static final String OTRS_ERROR_WHILE_UPDATING_TICKET = "otrs.error.while.updating.ticket";
	private static final String OTRS_ERROR_WHILE_UPDATING_TICKET3 = "otrs.error.while.updating.ticket3";
	private static final String OTRS_ERROR_WHILE_UPDATING_TICKET2 = "otrs.error.while.updating.ticket2";
	private static final String OTRS_ERROR_WHILE_UPDATING_TICKET1 = "otrs.error.while.updating.ticket1";

	/**
	 * Supplies the logged-in user for the sender address and the link, and the I18nHelper for
	 * error texts.
	 */
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final ConfigurationManager configurationManager;
	private final RemoteIssueLinkService remoteIssueLinkService;

	public OTRSHelper(
		JiraAuthenticationContext jiraAuthenticationContext,
		ConfigurationManager configurationManager,
		RemoteIssueLinkService remoteIssueLinkService
	) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.configurationManager = configurationManager;
		this.remoteIssueLinkService = remoteIssueLinkService;
	}

	/**
	 * Puts the queue and customer user on a fresh request only when they are not blank, then
	 * delegates, so blank values leave those fields to mappings or configured defaults.
	 */
	public OTRSResponse createOtrsTicket(
		final Issue issue,
		final String queue,
		final String customer,
		final String context
	) {
		OTRSRequest request = new OTRSRequest();
		if (StringUtils.isNotBlank(queue)) {
			request.addTicketField(OTRSJson.Ticket.QUEUE.getFieldName(), queue);
		}
		if (StringUtils.isNotBlank(customer)) {
			request.addTicketField(OTRSJson.Ticket.CUSTOMERUSER.getFieldName(), customer);
		}
		return createOtrsTicket(issue, request, context);
	}

	/**
	 * Never returns null. An existing ticket, a blank context, a failed request or any exception
	 * all end in a response holding the localized "error while creating" text, unless a more
	 * specific response was already produced.
	 */
	public OTRSResponse createOtrsTicket(
		final Issue issue,
		final OTRSRequest inputRequest,
		final String context
	) {

		LOG.debug("[createOtrsTicket] issue: " + issue.getKey());

		OTRSResponse otrsResponse = null;

		try {

			// The ticket ID is read from the custom field named by the issue's context. A
			// non-blank value means a ticket already exists, so nothing is sent.
			String ticketId = getOtrsTicketIdAsString(issue);

			if (StringUtils.isBlank(ticketId)) {

				OTRSRequest request;
				// A caller-supplied request is filled in place, so the caller's object gains all
				// the added fields.
				if (inputRequest == null) {

					request = new OTRSRequest();
				} else {
					request = inputRequest;
				}

				addFieldsForCreate(
					issue,
					request,
					context
				);

				// With a blank context no request is sent, and the response stays null until the
				// fallback at the end of the method.
				if (StringUtils.isNotBlank(context)) {
					otrsResponse = createTicket(context, request);
				}

				if ((otrsResponse != null) && otrsResponse.isSuccessful()) {

					String ticketIdAsString = otrsResponse.getTicketID();
					String ticketNumber = otrsResponse.getTicketNumber();

					LOG.debug("[createOtrsTicket] ticket ID: " + ticketIdAsString);
					// save ticketID to custom field
					saveOtrsTicketIdCustomField(issue, ticketIdAsString, context);

					// create issue link to otrs ticket
					RemoteIssueLink linkToTicket = setOtrsLink(issue, ticketIdAsString, ticketNumber);
					// setOtrsLink returns null when the context is blank or when validation or
					// creation of the link fails. The response is then marked unsuccessful even
					// though the OTRS ticket exists.
					if (linkToTicket != null) {
						otrsResponse.setLink(linkToTicket);
					} else {
						String errorMsg = jiraAuthenticationContext
							.getI18nHelper()
							.getText("otrs.error.could.not.create.link");
						otrsResponse.setSuccessful(false);
						otrsResponse.setError(errorMsg);
						LOG.warn("[createOtrsTicket] could not create link to otrs ticket");
					}

				} else {

					LOG.warn("[createOtrsTicket] could not create otrs ticket or did not get response");

				}

			} else {

				LOG.debug("[createOtrsTicket] ticket with ID: " + ticketId + " does already exist.");

			}

		} catch (Exception e) {

			LOG.error("[createOtrsTicket] error during creation of otrs ticket", e);

		}

		if (otrsResponse == null) {
			String errorMsg = jiraAuthenticationContext
				.getI18nHelper()
				.getText("otrs.error.while.creating.ticket");
			otrsResponse = new OTRSResponse(errorMsg);
		}
		return otrsResponse;
	}

	/**
	 * Does nothing for a blank context. Steps run in order because the IfUnset calls keep the
	 * first value: caller values win, then issue summary, description and sender, then mappings,
	 * and configured defaults only fill what is left.
	 */
	private void addFieldsForCreate(
		final Issue issue,
		final OTRSRequest request,
		final String context
	) {

		if (StringUtils.isNotBlank(context)) {

			String summary = issue.getSummary();
			// A blank summary becomes "-", so the title is "-" and the subject is the configured
			// prefix followed by "-".
			request.addTicketFieldIfUnset(
				OTRSJson.Ticket.TITLE.getFieldName(),
				getNonEmptyString(summary)
			);

			request.addArticleFieldIfUnset(
				OTRSJson.Article.SUBJECT.getFieldName(),
				getSubjectOfArticleWithPrefix(context, getNonEmptyString(summary))
			);

			request.addArticleFieldIfUnset(
				OTRSJson.Article.BODY.getFieldName(),
				getNonEmptyString(issue.getDescription())
			);

			// The sender is set only when a user is logged in and has a non-blank address.
			// Otherwise a FROM value can still come from defaults.
			String userMail = getUserMailAddress();
			if (StringUtils.isNotBlank(userMail)) {
				request.addArticleFieldIfUnset(
					OTRSJson.Article.FROM.getFieldName(),
					userMail
				);
			}

			// Names the dynamic field that receives the Jira issue key, which links the OTRS
			// ticket back to the issue.
			String dynamicFieldWithJiraKey = configurationManager.getDynamicFieldWithJiraKey(context);

			if (StringUtils.isNotBlank(dynamicFieldWithJiraKey)) {

				request.addDynamicField(dynamicFieldWithJiraKey, issue.getKey());

			} else {

				LOG.warn("[addFieldsForCreate] the dynamicfield with the JIRA Issue ID is not set");

			}

			addFieldMappingValues(issue, request, context);

			addDefaultFieldValuesForCreate(context, request);

		}

	}

	/**
	 * Applies configured defaults of every field type, then three fixed article values: internal
	 * note, not visible to the customer, and UTF-8 plain text. These fixed values come after the
	 * configured defaults, so configured values for the same fields take precedence.
	 */
	private void addDefaultFieldValuesForCreate(String context, OTRSRequest request) {

		List<DefaultFieldValue> defaultFieldValues = configurationManager.getDefaultFieldValues(context);
		if (CollectionUtils.isNotEmpty(defaultFieldValues)) {
			for (DefaultFieldValue defaultFieldValue : defaultFieldValues) {
				request.addFieldIfUnset(
					defaultFieldValue.getFieldType(),
					defaultFieldValue.getFieldName(),
					defaultFieldValue.getDefaultValue()
				);
			}
		}

		request.addArticleFieldIfUnset(OTRSJson.Article.ARTICLETYPE.getFieldName(), "note-internal");
		request.addArticleFieldIfUnset(OTRSJson.Article.ISVISIBLEFORCUSTOMER.getFieldName(), OTRSConstants.IS_VISIBLE_FOR_CUSTOMER_FALSE);
		request.addArticleFieldIfUnset(OTRSJson.Article.CONTENTTYPE.getFieldName(), "text/plain; charset=utf8");

	}

	/**
	 * Returns the parsed PATCH response on success. A missing ticket ID, a blank context or an
	 * exception yields a response with a plain, non-localized message, which is also logged at
	 * error level.
	 */
	public OTRSResponse updateOtrsTicket(
		final Issue issue,
		final OTRSRequest inputRequest,
		final boolean updateMapping
	) {

		LOG.debug("[updateOtrsTicket]: issue: " + issue.getKey());

		String msg;
		try {
			String ticketId = getOtrsTicketIdAsString(issue);

			if (StringUtils.isNotBlank(ticketId)) {

				OTRSRequest request;
				if (inputRequest == null) {

					request = new OTRSRequest();
				} else {
					request = inputRequest;
				}

				// Fields are added before the context is checked, so a blank context still leaves
				// the caller's request modified even though nothing is sent.
				addFieldsForUpdate(issue, request, updateMapping);

				String context = configurationManager.getContextFromIssue(issue);
				if (StringUtils.isNotBlank(context)) {
					return updateTicket(context, ticketId, request);
				}

				msg = "Context not found for " + issue.getKey();
			} else {
				msg = "TicketID not found for " + issue.getKey();
			}
		} catch (Exception e) {
			msg = "Error during update of otrs ticket: " + e.getMessage();
			LOG.debug(msg,  e);
		}

		LOG.error("[updateOtrsTicket]: " + msg);
		return new OTRSResponse(msg);
	}

	/**
	 * Mappings are reapplied only when updateMapping is true, so an update can carry just the
	 * caller's fields. The context is looked up separately for each step.
	 */
	private void addFieldsForUpdate(
		Issue issue,
		OTRSRequest request,
		boolean updateMapping
	) {

		if (updateMapping) {
			addFieldMappingValues(issue, request, configurationManager.getContextFromIssue(issue));
		}

		// Article defaults are added only when the request already carries article data, so an
		// update without an article gets no sender or article defaults.
		if (request.hasArticle()) {

			String context = configurationManager.getContextFromIssue(issue);

			if (StringUtils.isNotBlank(context)) {

				addArticleFieldValuesForUpdate(context, request);

			}

		}

	}

	/**
	 * Unlike the create path, only defaults of type OTRS_ARTICLE are applied here. Ticket and
	 * dynamic-field defaults are not reapplied on update.
	 */
	private void addArticleFieldValuesForUpdate(String context, OTRSRequest request) {
		String userMail = getUserMailAddress();
		if (StringUtils.isNotBlank(userMail)) {
			request.addArticleFieldIfUnset(
				OTRSJson.Article.FROM.getFieldName(),
				userMail
			);
		}

		List<DefaultFieldValue> articleDefaultFieldValues =
			configurationManager.getDefaultFieldValuesForFieldType(context, FieldType.OTRS_ARTICLE);
		if (CollectionUtils.isNotEmpty(articleDefaultFieldValues)) {
			for (DefaultFieldValue articleDefaultFieldValue : articleDefaultFieldValues) {
				request.addArticleFieldIfUnset(
					articleDefaultFieldValue.getFieldName(),
					articleDefaultFieldValue.getDefaultValue()
				);
			}
		}

		request.addArticleFieldIfUnset(OTRSJson.Article.ARTICLETYPE.getFieldName(), "note-internal");
		request.addArticleFieldIfUnset(OTRSJson.Article.ISVISIBLEFORCUSTOMER.getFieldName(), OTRSConstants.IS_VISIBLE_FOR_CUSTOMER_FALSE);
		request.addArticleFieldIfUnset(OTRSJson.Article.CONTENTTYPE.getFieldName(), "text/plain; charset=utf8");
	}

	/**
	 * A blank context or an empty mapping list adds nothing.
	 */
	private void addFieldMappingValues(Issue issue, OTRSRequest request, String context) {

		if (StringUtils.isNotBlank(context)) {

			List<FieldMapping> mappings = configurationManager.getAllMappings(context);
			if (CollectionUtils.isNotEmpty(mappings)) {
				for (FieldMapping mapping : mappings) {
					addFieldMappingValue(
						issue,
						mapping,
						request
					);
				}
			}

		}

	}

	/**
	 * Dispatches in two stages. The Jira field type picks how the value is read, and the OTRS
	 * field type picks how it is converted and where it goes. An unknown type on either side logs
	 * a warning and skips the mapping.
	 */
	private void addFieldMappingValue(
		Issue issue,
		FieldMapping mapping,
		OTRSRequest request
	) {

		FieldUtils.FieldValueWrapper fieldValueWrapper;

		FieldType jiraFieldType = mapping.getJiraFieldType();
		if (FieldType.JIRA_STANDARD.equals(jiraFieldType)) {

			fieldValueWrapper = FieldUtils.getStandardFieldValueWrapper(
				issue,
				mapping.getJiraFieldName()
			);

		} else if (FieldType.JIRA_CUSTOM.equals(jiraFieldType)) {

			fieldValueWrapper = FieldUtils.getCustomFieldValueWrapper(
				issue,
				mapping.getJiraFieldName()
			);

		} else {
			LOG.warn("[addFieldMappingValue] unknown jira field type: " + jiraFieldType);
			return;
		}

		FieldType otrsFieldType = mapping.getOtrsFieldType();

		if (FieldType.OTRS_TICKET.equals(otrsFieldType)) {

			// Pending time is converted with DateTimeUtils and added only if the result is not
			// blank. It never receives the "-" placeholder that plain string fields get.
			if (StringUtils.equals(mapping.getOtrsFieldName(), OTRSJson.Ticket.PENDING_TIME.getFieldName())) {

				Object rawValue = FieldUtils.getFieldValueWrapperAsObject(fieldValueWrapper);
				String otrsDateTime = DateTimeUtils.getAsOtrsPendingTime(rawValue);
				if (StringUtils.isNotBlank(otrsDateTime)) {
					request.addTicketField(
						mapping.getOtrsFieldName(),
						otrsDateTime
					);
				}

			} else {

				// Plain ticket fields are always added. An empty source value becomes "-" via
				// getNonEmptyString.
				String fieldValueAsString = FieldUtils.getFieldValueWrapperAsString(fieldValueWrapper);
				request.addTicketField(
					mapping.getOtrsFieldName(),
					getNonEmptyString(fieldValueAsString)
				);

			}

		} else if (FieldType.OTRS_ARTICLE.equals(otrsFieldType)) {

			// The article branch also checks against the ticket's pending-time field name, so a
			// mapping with that name gets the same date handling here.
			if (StringUtils.equals(mapping.getOtrsFieldName(), OTRSJson.Ticket.PENDING_TIME.getFieldName())) {

				Object rawValue = FieldUtils.getFieldValueWrapperAsObject(fieldValueWrapper);
				String otrsDateTime = DateTimeUtils.getAsOtrsPendingTime(rawValue);
				if (StringUtils.isNotBlank(otrsDateTime)) {
					request.addArticleField(
						mapping.getOtrsFieldName(),
						otrsDateTime
					);
				}

			} else {

				String fieldValueAsString = FieldUtils.getFieldValueWrapperAsString(fieldValueWrapper);
				request.addArticleField(
					mapping.getOtrsFieldName(),
					getNonEmptyString(fieldValueAsString)
				);
			}

		} else if (FieldType.OTRS_DYNAMIC.equals(otrsFieldType)) {

			String fieldValueAsString = FieldUtils.getFieldValueWrapperAsString(fieldValueWrapper);
			request.addDynamicField(
				mapping.getOtrsFieldName(),
				getNonEmptyString(fieldValueAsString)
			);

		} else if (FieldType.OTRS_DYNAMIC_DATE.equals(otrsFieldType)) {

			// Date and date-time dynamic fields are skipped when conversion yields a blank string,
			// rather than being sent empty or as "-".
			Object rawValue = FieldUtils.getFieldValueWrapperAsObject(fieldValueWrapper);
			String otrsDate = DateTimeUtils.getAsOtrsDate(rawValue);
			if (StringUtils.isNotBlank(otrsDate)) {
				request.addDynamicField(
					mapping.getOtrsFieldName(),
					otrsDate
				);
			}

		} else if (FieldType.OTRS_DYNAMIC_DATE_TIME.equals(otrsFieldType)) {

			Object rawValue = FieldUtils.getFieldValueWrapperAsObject(fieldValueWrapper);
			String otrsDateTime = DateTimeUtils.getAsOtrsDateTime(rawValue);
			if (StringUtils.isNotBlank(otrsDateTime)) {
				request.addDynamicField(
					mapping.getOtrsFieldName(),
					otrsDateTime
				);
			}

		} else {
			LOG.warn("[addFieldMappingValue] unknown otrs field type: " + otrsFieldType);
		}

	}

	private OTRSResponse createTicket(
		String context,
		OTRSRequest request
	) {

		// Path is base URL, the web service name and "/Ticket". With the default service name it
		// ends in "/Webservice/GenericTicketConnectorREST/Ticket".
		String uri = configurationManager.getOtrsUrl(context)
			+ "/nph-genericinterface.pl/Webservice/"
			+ getOtrsRestWebService(context)
			+ "/Ticket";

		return makeTicketRequestWithStoredCredentials(
			context,
			uri,
			request,
			"POST"// http method
		);
	}

	private OTRSResponse updateTicket(
		String context,
		String ticketId,
		OTRSRequest request
	) {

		// Same as the create URI plus "/" and the ticket ID, so ticket ID 42 ends in
		// ".../Ticket/42".
		String uri = configurationManager.getOtrsUrl(context)
			+ "/nph-genericinterface.pl/Webservice/"
			+ getOtrsRestWebService(context)
			+ "/Ticket/"
			+ ticketId;

		return makeTicketRequestWithStoredCredentials(
			context,
			uri,
			request,
			"PATCH"// http method
		);
	}

	/**
	 * Adds the stored login and password to the request only if unset, so credentials already on
	 * the request are kept. Request errors are logged and turn into a null body, which the parser
	 * reports as an unreadable response.
	 */
	private OTRSResponse makeTicketRequestWithStoredCredentials(
		String context,
		String uri,
		OTRSRequest request,
		String messageType
	) {

		String username = configurationManager.getOtrsUserLogin(context);

		String password = configurationManager.getOtrsPassword(context);

		request.addMainFieldIfUnset(
			"UserLogin",
			username
		);

		request.addMainFieldIfUnset(
			"Password",
			password
		);

		// Serialized only after the credentials are added, so they are part of the JSON that is
		// sent.
		String json = request.toString();

		String responseAsString = null;
		try {
			// credentials travel in the JSON body, not as HTTP auth
			responseAsString = RestUtils.makeRequest(
				null,// user
				null,// password
				uri,// uri
				json,// json string representing the request data
				messageType// http method
			);
		} catch (Exception e) {
			LOG.warn("Error while making request.", e);
		}

		return getTicketInfoFromJsonResponse(responseAsString);
	}

	/**
	 * Falls back to GenericTicketConnectorREST when no service name is configured for the context.
	 */
	private String getOtrsRestWebService(String context) {
		String otrsRestWebService = configurationManager.getOtrsRestWebService(context);
		if (StringUtils.isBlank(otrsRestWebService)) {
			otrsRestWebService = "GenericTicketConnectorREST";
		}
		return otrsRestWebService;
	}

	/**
	 * Success requires both TicketID and TicketNumber to be non-blank. A body lacking TicketID, a
	 * blank TicketID or TicketNumber, or invalid JSON becomes an error response. This check is
	 * shared by create and update, so an update reply needs these fields too.
	 */
	private OTRSResponse getTicketInfoFromJsonResponse(String response) {

		LOG.debug("[getTicketInfoFromJsonResponse]: Handling response: " + response);

		OTRSResponse ticketInfo = null;

		if (response != null) {
			try {
				JSONObject jsonResponse = new JSONObject(response);

				if (jsonResponse.has("TicketID")) {
					String ticketId = jsonResponse.optString("TicketID");
					String ticketNumber = jsonResponse.optString("TicketNumber");
					if ((StringUtils.isBlank(ticketId)) || (StringUtils.isBlank(ticketNumber))) {
						String errorMsg = jiraAuthenticationContext
							.getI18nHelper()
							.getText(OTRS_ERROR_REASON_TICKETID_OR_TICKETNUMBER_NULL);
						return getErrorFromJsonResponse(
							jsonResponse,
							errorMsg
						);
					} else {
						ticketInfo = new OTRSResponse(ticketId, ticketNumber);
					}
				} else {
					String errorMsg = jiraAuthenticationContext
						.getI18nHelper()
						.getText(OTRS_ERROR_REASON_TICKETID_MISSING);
					return getErrorFromJsonResponse(
						jsonResponse,
						errorMsg
					);
				}

			} catch (JSONException e) {
				LOG.warn("JSONException while parsing response: " + e.getMessage());
				LOG.trace("Full error:", e);
				// A parse failure, including a non-object "Error" value thrown from the helper
				// below, is reported with the exception's own message.
				return getErrorFromJsonResponse(e.getMessage());
			}
		}

		if (ticketInfo == null) {
			String errorMsg = jiraAuthenticationContext
				.getI18nHelper()
				.getText(OTRS_ERROR_COULD_NOT_READ_RESPONSE);
			ticketInfo = getErrorFromJsonResponse(errorMsg);
		}

		return ticketInfo;
	}

	/**
	 * Chooses the message key by how many details are known. With no "Error" object it uses
	 * TICKET1 with the cause. With a blank cause it uses code and message via TICKET2, or one of
	 * them via TICKET1. With a cause present it prepends it, e.g. cause plus code plus message via
	 * TICKET3.
	 */
	private OTRSResponse getErrorFromJsonResponse(
		@Nonnull JSONObject jsonResponse,
		String cause
	) throws JSONException {

		LOG.debug("[getErrorFromJsonResponse]: Response: " + jsonResponse.toString());
		LOG.debug("[getErrorFromJsonResponse]: Cause: " + cause);

		String errorMsg = jiraAuthenticationContext
			.getI18nHelper()
			.getText(OTRS_ERROR_WHILE_UPDATING_TICKET);

		if (!jsonResponse.has("Error")) {

			errorMsg = jiraAuthenticationContext
				.getI18nHelper()
				.getText(
					OTRS_ERROR_WHILE_UPDATING_TICKET1,
					cause
				);

		} else if (StringUtils.isBlank(cause)) {

			if (jsonResponse.has("Error")) {

				JSONObject error = jsonResponse.getJSONObject("Error");

				// When the error object has neither field, its whole JSON text is used as the
				// detail.
				if (error.has("ErrorMessage") &&
					error.has("ErrorCode")) {

					errorMsg = jiraAuthenticationContext
						.getI18nHelper()
						.getText(
							OTRS_ERROR_WHILE_UPDATING_TICKET2,
							error.getString("ErrorCode"),
							error.getString("ErrorMessage")
						);

				} else if (error.has("ErrorMessage")) {

					errorMsg = jiraAuthenticationContext
						.getI18nHelper()
						.getText(
							OTRS_ERROR_WHILE_UPDATING_TICKET1,
							error.getString("ErrorMessage")
						);

				} else if (error.has("ErrorCode")) {

					errorMsg = jiraAuthenticationContext
						.getI18nHelper()
						.getText(
							OTRS_ERROR_WHILE_UPDATING_TICKET1,
							error.getString("ErrorCode")
						);

				} else {

					errorMsg = jiraAuthenticationContext
						.getI18nHelper()
						.getText(
							OTRS_ERROR_WHILE_UPDATING_TICKET1,
							error.toString()
						);

				}

			}

		} else if (jsonResponse.has("Error")) {

			JSONObject error = jsonResponse.getJSONObject("Error");

			if (error.has("ErrorMessage") &&
				error.has("ErrorCode")) {

				errorMsg = jiraAuthenticationContext
					.getI18nHelper()
					.getText(
						OTRS_ERROR_WHILE_UPDATING_TICKET3,
						cause,
						error.getString("ErrorCode"),
						error.getString("ErrorMessage")
					);

			} else if (error.has("ErrorMessage")) {

				errorMsg = jiraAuthenticationContext
					.getI18nHelper()
					.getText(
						OTRS_ERROR_WHILE_UPDATING_TICKET2,
						cause,
						error.getString("ErrorMessage")
					);

			} else if (error.has("ErrorCode")) {

				errorMsg = jiraAuthenticationContext
					.getI18nHelper()
					.getText(
						OTRS_ERROR_WHILE_UPDATING_TICKET2,
						cause,
						error.getString("ErrorCode")
					);

			} else {

				errorMsg = jiraAuthenticationContext
					.getI18nHelper()
					.getText(
						OTRS_ERROR_WHILE_UPDATING_TICKET2,
						cause,
						error.toString()
					);

			}

		}

		return getErrorFromJsonResponse(errorMsg);
	}

	/**
	 * Wraps the text in a response built with the error-message constructor.
	 */
	private OTRSResponse getErrorFromJsonResponse(String errorMsg) {
		return new OTRSResponse(errorMsg);
	}

	/**
	 * Builds one OTRSAttachment per Jira attachment from its stored file, file name and MIME type,
	 * and adds each to the request.
	 */
	private void addAttachments(
		OTRSRequest request,
		Issue issue
	) {

		Collection<Attachment> attachmentCollection = issue.getAttachments();

		LOG.debug("createOtrsAttachment: start size: " + attachmentCollection.size());

		for (Attachment jiraAttachment : attachmentCollection) {

			File jiraFile = AttachmentUtils.getAttachmentFile(issue, jiraAttachment);
			LOG.debug("createOtrsAttachment: file: " + jiraFile);

			String fileName = jiraAttachment.getFilename();
			LOG.debug("createOtrsAttachment: fileName: " + fileName);

			String fileType = jiraAttachment.getMimetype();
			LOG.debug("createOtrsAttachment: fileType: " + fileType);


			OTRSAttachment otrsAttachment = new OTRSAttachment(
				fileName,
				fileType,
				jiraFile
			);

			request.addAttachment(otrsAttachment);

		}

	}

	/**
	 * Returns the created link, or null for a blank context or when validation or creation fails.
	 * Both validation and creation run as the logged-in user.
	 */
	private RemoteIssueLink setOtrsLink(
		Issue issue,
		String ticketId,
		String ticketNumber
	) {

		String context = configurationManager.getContextFromIssue(issue);

		if (StringUtils.isNotBlank(context)) {

			RemoteIssueLinkBuilder linkBuilder = new RemoteIssueLinkBuilder();
			linkBuilder.issueId(issue.getId());
			// The global ID combines ticket and issue ID, e.g. ticket 42 on issue 10000 gives
			// "ticketId=42&issueId=10000".
			linkBuilder.globalId(String.format("ticketId=%s&issueId=%s", ticketId, issue.getId().toString()));// any arbitrary value that uniquely identifies the remote item
			linkBuilder.title(String.format("OTRS Ticket#%s (%s)", ticketNumber, ticketId));
			linkBuilder.url(
				getOtrsUrlForLink(context) + // the location of the remote item.
				String.format("/index.pl?Action=AgentTicketZoom;TicketID=%s", ticketId)
			);

			RemoteIssueLink linkToTicket = linkBuilder.build();

			LOG.debug("setOtrsLink: link title: " + linkToTicket.getTitle());
			LOG.debug("setOtrsLink: link url: " + linkToTicket.getUrl());

			ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

			RemoteIssueLinkService.CreateValidationResult result = remoteIssueLinkService.validateCreate(user, linkToTicket);
			LOG.debug("setOtrsLink: is CreateValidationResult valid: " + result.isValid());
			if (result.isValid()) {
				RemoteIssueLinkService.RemoteIssueLinkResult linkResult = remoteIssueLinkService.create(user, result);
				LOG.debug("setOtrsLink: is RemoteIssueLinkResult valid: " + linkResult.isValid());
				if (linkResult.isValid()) {
					return linkResult.getRemoteIssueLink();
				}
			}

		}

		return null;
	}

	/**
	 * Uses the separate link URL when configured, otherwise the API base URL, so links can point
	 * at a different host than the REST calls.
	 */
	public String getOtrsUrlForLink(String context) {
		String otrsUrlForLink = configurationManager.getOtrsUrlForLink(context);
		if (StringUtils.isBlank(otrsUrlForLink)) {
			otrsUrlForLink = configurationManager.getOtrsUrl(context);
		}
		return otrsUrlForLink;
	}

	/**
	 * Returns null when no user is logged in. Callers test for blank before using the address.
	 */
	private String getUserMailAddress() {

		ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();

		String userEmailAddress = null;
		if (currentUser != null) {
			userEmailAddress = currentUser.getEmailAddress();
		}

		LOG.debug("[getUserMailAddress] userEmailAddress: " + userEmailAddress);

		return userEmailAddress;

	}

	/**
	 * Don't want to appear to an user like blank. The empty attribute value
	 * seems like a field was forgotten.<br />
	 * Therefore it will be replaced by a different value.
	 *
	 * @param possiblyEmptyString
	 * @return a string
	 */
	public String getNonEmptyString(String possiblyEmptyString) {
		// Whitespace-only input also counts as blank, so "   " becomes "-".
		String value;
		if (StringUtils.isBlank(possiblyEmptyString)) {
			value = "-";// cannot be empty, so we use a dash
		} else {
			value = possiblyEmptyString;
		}
		return value;
	}

	/**
	 *
	 * @param context
	 * @param oldSubject
	 * @return the old subject with added prefix
	 */
	public String getSubjectOfArticleWithPrefix(String context, String oldSubject) {
		// A missing prefix becomes "" via defaultString, so the subject is then just oldSubject.
		return StringUtils.defaultString(configurationManager.getOtrsSubjectPrefix(context)) + oldSubject;
	}

	/**
	 * Returns null for a blank context. Otherwise it returns the value of the custom field whose
	 * name or ID is the context string itself.
	 */
	public String getOtrsTicketIdAsString(Issue issue) {

		String context = configurationManager.getContextFromIssue(issue);
		if (StringUtils.isNotBlank(context)) {
			return FieldUtils.getCustomFieldValueAsString(issue, context);
		}
		return null;
	}

	/**
	 * Writes the ticket ID to the custom field named by the context. A blank context writes
	 * nothing.
	 */
	private void saveOtrsTicketIdCustomField(Issue issue, String ticketIdAsString, String context) {
		if (StringUtils.isNotBlank(context)) {

			CustomField ticketIdField = FieldUtils.getCustomFieldByNameOrId(context);

			FieldUtils.updateCustomfield(
				issue,
				ticketIdAsString,
				ticketIdField
			);

		}

	}

}

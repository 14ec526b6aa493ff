package de.galmelin.jira.plugins.otrs.model;

import de.galmelin.jira.plugins.otrs.util.FieldType;
import de.galmelin.jira.plugins.otrs.util.OTRSJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON body of a ticket create (POST) or update (PATCH) request to the OTRS generic ticket
 * connector:
 * <pre>
 * {"UserLogin": .., "Password": .., "Ticket": {..}, "Article": {..},
 *  "DynamicField": [{"Name": .., "Value": ..}, ..], "Attachment": [{"Content", "ContentType", "Filename"}, ..]}
 * </pre>
 * The add methods set a field whatever it held before; the IfUnset methods set it only when it is
 * not set yet, so the first value given wins. A ticket or article field known under two names
 * (e.g. Queue and QueueID) counts as set under either name.
 */
public class OTRSRequest {

	private static final Logger LOG = Logger.getLogger(OTRSRequest.class);

	private final Map<String, String> mainFields = new LinkedHashMap<String, String>();
	private final Map<String, String> ticketFields = new LinkedHashMap<String, String>();
	private final Map<String, String> articleFields = new LinkedHashMap<String, String>();
	private final Map<String, String> dynamicFields = new LinkedHashMap<String, String>();
	private final List<OTRSAttachment> attachments = new ArrayList<OTRSAttachment>();

	public void addTicketField(final String name, final String value) {
		putField(ticketFields, OTRSJson.getTicketFieldByName(name), name, value);
	}

	public void addTicketFieldIfUnset(final String name, final String value) {
		if (!isSet(ticketFields, OTRSJson.getTicketFieldByName(name), name)) {
			ticketFields.put(name, value);
		}
	}

	public void addArticleField(final String name, final String value) {
		putField(articleFields, OTRSJson.getArticleFieldByName(name), name, value);
	}

	public void addArticleFieldIfUnset(final String name, final String value) {
		if (!isSet(articleFields, OTRSJson.getArticleFieldByName(name), name)) {
			articleFields.put(name, value);
		}
	}

	/**
	 * A dynamic field is sent once per name; a second value for the same name replaces the first.
	 */
	public void addDynamicField(final String name, final String value) {
		dynamicFields.put(name, value);
	}

	public void addDynamicFieldIfUnset(final String name, final String value) {
		if (!dynamicFields.containsKey(name)) {
			dynamicFields.put(name, value);
		}
	}

	/**
	 * Sets a ticket, article or dynamic field (chosen by the OTRS field type) if it is not set yet.
	 * JIRA field types are ignored.
	 */
	public void addFieldIfUnset(final FieldType fieldType, final String name, final String value) {
		if (FieldType.OTRS_TICKET.equals(fieldType)) {
			addTicketFieldIfUnset(name, value);
		} else if (FieldType.OTRS_ARTICLE.equals(fieldType)) {
			addArticleFieldIfUnset(name, value);
		} else if (FieldType.OTRS_DYNAMIC.equals(fieldType) || FieldType.OTRS_DYNAMIC_DATE.equals(fieldType)
				|| FieldType.OTRS_DYNAMIC_DATE_TIME.equals(fieldType)) {
			addDynamicFieldIfUnset(name, value);
		} else {
			LOG.warn("[addFieldIfUnset] not an OTRS field type: " + fieldType + " for field " + name);
		}
	}

	/**
	 * Top level fields such as UserLogin and Password.
	 */
	public void addMainFieldIfUnset(final String name, final String value) {
		if (!mainFields.containsKey(name)) {
			mainFields.put(name, value);
		}
	}

	public boolean hasArticle() {
		return !articleFields.isEmpty();
	}

	public void addAttachment(final OTRSAttachment attachment) {
		attachments.add(attachment);
	}

	/**
	 * Builds the JSON object; empty parts (no ticket fields, no article ...) are left out.
	 */
	public JSONObject toJson() {
		final JSONObject json = new JSONObject();
		for (final Map.Entry<String, String> mainField : mainFields.entrySet()) {
			json.put(mainField.getKey(), mainField.getValue());
		}
		if (!ticketFields.isEmpty()) {
			json.put(OTRSJson.TICKET, new JSONObject(ticketFields));
		}
		if (!articleFields.isEmpty()) {
			json.put(OTRSJson.ARTICLE, new JSONObject(articleFields));
		}
		if (!dynamicFields.isEmpty()) {
			final JSONArray dynamicFieldArray = new JSONArray();
			for (final Map.Entry<String, String> dynamicField : dynamicFields.entrySet()) {
				final JSONObject dynamicFieldJson = new JSONObject();
				dynamicFieldJson.put(OTRSJson.DynamicField.NAME, dynamicField.getKey());
				dynamicFieldJson.put(OTRSJson.DynamicField.VALUE, dynamicField.getValue());
				dynamicFieldArray.put(dynamicFieldJson);
			}
			json.put(OTRSJson.DYNAMICFIELD, dynamicFieldArray);
		}
		if (!attachments.isEmpty()) {
			final JSONArray attachmentArray = new JSONArray();
			for (final OTRSAttachment attachment : attachments) {
				attachmentArray.put(attachment.toJson());
			}
			json.put(OTRSJson.ATTACHMENT, attachmentArray);
		}
		return json;
	}

	/**
	 * The request as JSON text, as it is sent to OTRS.
	 */
	@Override
	public String toString() {
		return toJson().toString();
	}

	/**
	 * A field known under two names is kept under the given name only, so the last value set wins.
	 */
	private static void putField(final Map<String, String> fields, final OTRSJson.JsonField field, final String name,
			final String value) {
		if (field != null) {
			for (final String fieldName : field.getFieldNames()) {
				fields.remove(fieldName);
			}
		}
		fields.put(name, value);
	}

	private static boolean isSet(final Map<String, String> fields, final OTRSJson.JsonField field, final String name) {
		if (field != null) {
			for (final String fieldName : field.getFieldNames()) {
				if (fields.containsKey(fieldName)) {
					return true;
				}
			}
		}
		return fields.containsKey(name);
	}
}

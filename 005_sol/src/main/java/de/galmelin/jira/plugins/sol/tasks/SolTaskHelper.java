/*
 * Turns an issue event into a SolEventInfo and fills text templates from one. getEventInfo keeps
 * the changelog items whose old and new strings differ, stores them as a Java-escaped JSON array
 * string, and flags attachment versus other field changes. prepareData replaces fixed $name$
 * placeholders with the account id, event type names, that JSON string, worklog and comment ids,
 * the issue key and the acting user's details. Everything is static.
 */
package de.galmelin.jira.plugins.sol.tasks;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;

import de.galmelin.jira.plugins.sol.beans.SolEventInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolTaskHelper {
	private static final Logger LOG = LoggerFactory.getLogger(SolTaskHelper.class);

  private SolTaskHelper() {
  }
  
	public static String prepareData(String accountId, String data, SolEventInfo solEventInfo) {
		//replace pre-defined parameters
		LOG.debug("[TWXC]raw data: " + data);
		
		// Replacements run in sequence, so an inserted value that contains a later placeholder
		// gets expanded too; a null accountId leaves $accountId$ in place because
		// StringUtils.replace ignores a null replacement.
		data = StringUtils.replace(data, "$accountId$", accountId);
		
		// event type
		EventType eventType = getEventType(solEventInfo.getEventTypeId());
		// The event type is used without a null check, so the event's type id must resolve to a
		// known type.
		data = StringUtils.replace(data, "$eventType$", eventType.getName());
    data = StringUtils.replace(data, "$eventname$", eventType.getTranslatedName(null));
		
		// changed fields as JSON string (also escaped JSON, if necessary)
		String changedFields = solEventInfo.getChangedFieldsJsonString();
		LOG.debug("[TWXC]changedFields: " + changedFields);
		data = StringUtils.replace(data, "$changedFields$", changedFields);
		// The literal matches backslash-quote, the placeholder, backslash-quote, and the whole
		// token becomes the escaped JSON, unquoted; a bare $changedFieldsArray$ stays, and the
		// previous replace never touches it because that text never contains $changedFields$.
		data = StringUtils.replace(data, "\\\"$changedFieldsArray$\\\"", changedFields);
		
		// worklog related params
		String worklogId = "";
		Worklog worklog = solEventInfo.getEventIssue().getWorklog();
		if(worklog != null) {
			worklogId = String.valueOf(worklog.getId());
		}
		data = StringUtils.replace(data, "$worklogId$", worklogId);
		
		//comment related params
		String commentId = "";
		Comment comment = solEventInfo.getEventIssue().getComment();
		if(comment != null) {
			commentId = String.valueOf(comment.getId());
		}
		data = StringUtils.replace(data, "$commentId$", commentId);
		
		Issue issue = solEventInfo.getEventIssue().getIssue();
		// Issue key
		String issueKey = issue.getKey();
		data = StringUtils.replace(data, "$issueKey$", issueKey);
		
		// An anonymous action's event carries no user; its user params stay empty.
		ApplicationUser user = solEventInfo.getEventIssue().getUser();
		// User Key
		String userKey = user != null ? user.getKey() : "";
		data = StringUtils.replace(data, "$userKey$", userKey);
		
		// Username
		String username = user != null ? user.getName() : "";
		data = StringUtils.replace(data, "$username$", username);
		
		// User Displayname
		String userDisplayName = user != null ? user.getDisplayName() : "";
		data = StringUtils.replace(data, "$userDisplayName$", userDisplayName);
		
		return data;		
	}
	
	public static SolEventInfo getEventInfo(IssueEvent event) {
		List<Map<String, String>> changeList = getChangedFieldAsList(event);
		
		String changedFields = "";
		try {			
			// The change maps become a JSON array whose text is then Java-escaped, so each quote
			// becomes backslash-quote; if conversion fails, changedFields stays empty and only an
			// error is logged.
			JSONArray json = new JSONArray(changeList);		
			LOG.debug("[TWXC]json of changeList: " + json);
			changedFields = json.toString();
			changedFields = StringEscapeUtils.escapeJava(changedFields);
		} catch(Exception e) {
			LOG.error("[TWXC]Unable to convert changeList to JSON String", e);

		}
		SolEventInfo solEventInfo = new SolEventInfo(event, changedFields);
		// A change on the field named Attachment sets the attachment flag, any other sets the
		// field flag; an empty list calls neither setter.
		for(Map<String, String> change : changeList) {
			if(StringUtils.equals(change.get("field"), "Attachment")) {
				solEventInfo.setHasAttachmentChange(Boolean.TRUE);
			} else {
				solEventInfo.setHasFieldChange(Boolean.TRUE);
			}
		}
		return solEventInfo;
	}
	
	/**
	 * This Method return a list of all changes, based on the change_item table content of the current issue
	 */
	private static List<Map<String, String>> getChangedFieldAsList(IssueEvent event) {
		final List<Map<String, String>> changeList = new ArrayList<Map<String, String>>();

	  try
	  {
	      final GenericValue changeLog = event.getChangeLog();
	      if (changeLog != null) {
	          final List<GenericValue> changedItems = changeLog.getRelated("ChildChangeItem");
	          if (changedItems != null) {
	              for (Iterator<GenericValue> it = changedItems.iterator(); it.hasNext();) {
	            	  GenericValue changedItem = it.next();
	            	  
	            	  String fieldName = changedItem.get("field").toString();
	            	  String oldValue = changedItem.get("oldstring") != null ? changedItem.get("oldstring").toString() : null;
	            	  String newValue = changedItem.get("newstring") != null ? changedItem.get("newstring").toString() : null;

	            	  // Keeps an item only when old and new differ, counting null as a value: null
	            	  // to "x" and "x" to null are kept, "Open" to "Open" and null to null are
	            	  // dropped.
	            	  if((oldValue == null && newValue != null) || (oldValue != null && newValue == null) || (oldValue != null && !oldValue.equals(newValue))) {
	            		  Map<String, String> change = new HashMap<String, String>();
	            		  change.put("field", fieldName);
	            		  change.put("oldValue", oldValue);
	            		  change.put("newValue", newValue);
	            		  LOG.debug("[TWXC]adding change to changeList: " + change);
	            		  changeList.add(change);
	            	  }
	              }
	          }
	      }	      
          LOG.debug("[TWXC]changeList size: " + changeList.size()); 
	  } catch(GenericEntityException ex) {
	      LOG.info("[TWXC]Unable to retrieve changed items on 'IssueUpdated' event.", ex);
	  }
	  return changeList;
	}
	
	private static EventType getEventType(Long eventTypeId) {
		EventTypeManager eventTypeManager = ComponentAccessor.getEventTypeManager();
    return eventTypeManager.getEventType(eventTypeId);
	}


}

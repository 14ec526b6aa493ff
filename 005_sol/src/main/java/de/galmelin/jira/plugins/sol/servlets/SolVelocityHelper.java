/*
 * Per-issue helper that wraps the current issue for value access, creates and deletes links
 * between issues given by key, adds a web link to the current issue, turns a JSON array string
 * into a list of string maps, and finds an issue key by field search. Link changes run only when
 * both a user and an issue were supplied, and they go through the shared LinkingUtils. When debug
 * logging is on, each of these operations also writes a DEBUG entry to the transaction log, tagged
 * with the wrapped issue's key.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.user.ApplicationUser;

import de.galmelin.jira.plugins.sol.rest.helper.VelocityIssueValueProvider;
import de.galmelin.jira.plugins.sol.services.SolEntityService;
import de.galmelin.jira.plugins.sol.utils.LinkingUtils;
import de.galmelin.jira.plugins.sol.utils.SolIssueSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolVelocityHelper {
	public static final Logger LOG = LoggerFactory.getLogger(SolVelocityHelper.class);
  private final ApplicationUser user;
	private final Issue issue;
	private final LinkingUtils linkingUtils;
  private final SolEntityService solEntityService;
	private final VelocityIssueValueProvider velocityIssueValueProvider;
	
	public SolVelocityHelper(ApplicationUser user, final Issue issue, final LinkingUtils linkingUtils, final SolEntityService solEntityService) {
		this.user = user;
		this.issue = issue;
		// The value provider is built once from the constructor's issue, so getIssue returns the
		// same object for the helper's lifetime and every transaction log entry uses its key.
		velocityIssueValueProvider = new VelocityIssueValueProvider(issue);
		this.linkingUtils = linkingUtils;
    this.solEntityService = solEntityService;
	}
	
	public String test() {
		return "test";
	}
	
	public VelocityIssueValueProvider getIssue() {
		return velocityIssueValueProvider;
	}

	/** The acting user's name for the transaction log; null without a user. */
	private String getUserName() {
		return user != null ? user.getName() : null;
	}
	
	public void createInternalLink(final String sourceIssueKey, final String destinationIssueKey, final String linkTypeName) {		
		// The transaction log entry is written only inside this check, so the logger's debug level
		// decides what is persisted; getUserName is used because user may still be null here.
		if(LOG.isDebugEnabled()) {
			String message = "[TWXC][createInternalLink] called with params user: '" + user + "' source: '" + sourceIssueKey + "' destination: '" + destinationIssueKey + "' linkTypeName: '" + linkTypeName;
      this.solEntityService.getTransactionLogDao().create("", "", getIssue().getKey(), null, getUserName(), "DEBUG", message, "", null);
      LOG.debug(message);
		}
		
		// Both the acting user and the helper's issue must be present, otherwise nothing happens;
		// the helper's issue is only checked, never linked.
		if(user != null && this.issue != null) {			
			final MutableIssue sourceIssue = this.linkingUtils.getIssueManager().getIssueByCurrentKey(sourceIssueKey);			
			final MutableIssue destinationIssue = this.linkingUtils.getIssueManager().getIssueByCurrentKey(destinationIssueKey);
			// Issues are resolved by current key and the link type by name; if any of the three
			// comes back null, the error branch below runs instead.
			final IssueLinkType linkType = this.linkingUtils.getLinkTypeByName(linkTypeName);
			
			if(sourceIssue != null && destinationIssue != null && linkType != null) {				
				this.linkingUtils.createLink(user, linkType, sourceIssue, destinationIssue);
			} else {
				if(LOG.isErrorEnabled()) {
          String message = "[TWXC][createInternalLink] Could not create issuelink with evaluated params. sourceIssue: " + sourceIssue + " destinationIssue: " + destinationIssue + " linkType: " + linkType;
          this.solEntityService.getTransactionLogDao().create("", "", getIssue().getKey(), null, user.getName(), "ERROR", message, "", null);
          LOG.error(message);
				}
			}
		}
	}

	public void deleteInternalLink(final String sourceIssueKey, final String destinationIssueKey, final String linkTypeName) {
		if(LOG.isDebugEnabled()) {
			String message = "[TWXC][deleteInternalLink] called with params user: '" + user + "' source: '" + sourceIssueKey + "' destination: '" + destinationIssueKey + "' linkTypeName: '" + linkTypeName;
      this.solEntityService.getTransactionLogDao().create("", "", getIssue().getKey(), null, getUserName(), "DEBUG", message, "", null);
      LOG.debug(message);
		}
		
		if(user != null && this.issue != null) {			
			final MutableIssue sourceIssue = this.linkingUtils.getIssueManager().getIssueByCurrentKey(sourceIssueKey);			
			final MutableIssue destinationIssue = this.linkingUtils.getIssueManager().getIssueByCurrentKey(destinationIssueKey);
			final IssueLinkType linkType = this.linkingUtils.getLinkTypeByName(linkTypeName);
			
			if(sourceIssue != null && destinationIssue != null && linkType != null) {				
				// Same lookups and null rules as createInternalLink; only the final LinkingUtils
				// call differs, and it takes the link type last.
				this.linkingUtils.deleteIssueLink(user, sourceIssue, destinationIssue, linkType);
			} else {
				if(LOG.isErrorEnabled()) {
			    String message = "[TWXC][deleteInternalLink] Could not create issuelink with evaluated params. sourceIssue: " + sourceIssue + " destinationIssue: " + destinationIssue + " linkType: " + linkType;
          this.solEntityService.getTransactionLogDao().create("", "", getIssue().getKey(), null, user.getName(), "ERROR", message, "", null);
          LOG.error(message);
				}
			}
		}
  }
	
	public void createExternalLink(final String title, final String url) {
		if(LOG.isDebugEnabled()) {
			String message = "[TWXC][createExternalLink] called with params user: '" + user + "' issue: '" + issue + "' title: '" + title + "' url: '" + url;
      this.solEntityService.getTransactionLogDao().create("", "", getIssue().getKey(), null, getUserName(), "DEBUG", message, "", null);
      LOG.debug(message);
		}
		
		// The web link goes on the helper's own issue; note that url is passed before title.
		if(user != null && this.issue != null) {
			this.linkingUtils.createSimpleWebLinks(user, issue, url, title);
		}
	}
	
	public List<Map<String, String>> getAsList(final String value) {
		final List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		// Null or empty input skips parsing and returns an empty list; surrounding whitespace is
		// stripped before parsing.
		if(StringUtils.isNotEmpty(value)) {
			try {
				JSONArray jsonArray = new JSONArray(StringUtils.strip(value));
				// Only object elements become maps and other elements are skipped; optString turns
				// numbers and nested values into text, so [{"a":1},"x",{}] yields [{a=1}, {}].
				jsonArray.forEach(new Consumer<Object>() {
					@Override
					public void accept(Object element) {
						if(element instanceof JSONObject) {
							final Map<String, String> values = new HashMap<String, String>();
							JSONObject jsonObject = (JSONObject) element;
							String[] names = JSONObject.getNames(jsonObject);
							// An empty object has no names and gives an empty map.
							if(names != null) {
								for (String name : names) {
									values.put(name, jsonObject.optString(name));
								}
							}
							result.add(values);
						}
					}
				});
			} catch(JSONException e) {
				String message = "[TWXC][getAsList] can not parse to List: " + value;
        this.solEntityService.getTransactionLogDao().create("", "", getIssue().getKey(), null, getUserName(), "WARN", message, "", null);
			}
		}
		if(LOG.isDebugEnabled()) {
			String message = "[TWXC][getAsList] created List: '" + result + "' for value: " + value;
      this.solEntityService.getTransactionLogDao().create("", "", getIssue().getKey(), null, getUserName(), "DEBUG", message, "", null);
      LOG.debug(message);
		}
		return result;
	}
	
	public String getIssueKeyFromSearch(final String searchField, final String searchValue) {
		// Takes the first issue SolIssueSearch returns for this field and value; the method
		// returns null when there is none.
		final Issue searchedIssue = SolIssueSearch.getFirstMatchingIssueByValueMatch(searchField, searchValue);
		if(LOG.isDebugEnabled()) {
			String message = "[TWXC][getIssueKeyFromSearch] found issue: '" + searchedIssue + "' for search (" + searchField + " = " + searchValue + ")";
      this.solEntityService.getTransactionLogDao().create("", "", getIssue().getKey(), null, getUserName(), "DEBUG", message, "", null);
      LOG.debug(message);
		}
		
		if(searchedIssue != null) {			
			return searchedIssue.getKey();
		}
		return null;
	}
}

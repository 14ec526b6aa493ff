/*
 * Supplies the template context for remote issue links; it always asks for asynchronous loading
 * and always displays the link.
 */
package de.galmelin.jira.plugins.sol.render;

import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.plugin.issuelink.AbstractIssueLinkRenderer;
import com.google.common.collect.Maps;

import de.galmelin.jira.plugins.sol.ao.dao.SolIssueLinkDao;

import java.util.Map;

public class RemoteIssueLinkRenderer extends AbstractIssueLinkRenderer {

	private final SolIssueLinkDao solIssueLinkDao;

	public RemoteIssueLinkRenderer(
			final SolIssueLinkDao solIssueLinkDao) {
		this.solIssueLinkDao = solIssueLinkDao;
	}

	/**
	 * Returns a new empty map on every call and ignores both arguments.
	 */
	@Override
	public Map<String, Object> getInitialContext(final RemoteIssueLink remoteIssueLink, final Map<String, Object> context) {
		return Maps.newHashMap();
	}

	@Override
	public Map<String, Object> getFinalContext(
			RemoteIssueLink remoteIssueLink,
			final Map<String, Object> originalContextData) {
		final Map<String, Object> finalContext = Maps.newHashMap();
		// the lookup result is not used yet
		solIssueLinkDao.findByIssueId(remoteIssueLink.getIssueId());
		// Only the parameter variable is reassigned to the rebuilt link with a fixed summary and
		// relationship; the caller's link object is left as it was.
		remoteIssueLink = new RemoteIssueLinkBuilder(remoteIssueLink).summary("Test").relationship("remote").build();

		// getInitialContext returns an empty map, so the final context ends up with no entries.
		finalContext.putAll(getInitialContext(remoteIssueLink, originalContextData));
		return finalContext;
	}

	@Override
	public boolean requiresAsyncLoading(final RemoteIssueLink remoteIssueLink) {
		return true;
	}

	@Override
	public boolean shouldDisplay(final RemoteIssueLink remoteIssueLink) {
		return true;
	}

}

package de.galmelin.jira.plugins.otrs.actions.admin;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.galmelin.jira.plugins.otrs.settings.ConfigurationManager;

/**
 * Base of the admin actions that work on the configuration of one context. The context is the ID
 * of the custom field holding the OTRS ticket ID, and comes in as the request parameter "context".
 */
public abstract class AbstractOtrsAdminAction extends JiraWebActionSupport {

	private static final long serialVersionUID = 1L;

	/** Web resource context of the admin pages. */
	private static final String WEB_RESOURCE_CONTEXT = "otrs-integration-config-action";

	protected final transient ConfigurationManager configurationManager;
	protected final transient I18nHelper i18nHelper;
	private final transient PageBuilderService pageBuilderService;

	protected String context;

	protected AbstractOtrsAdminAction(
			final ConfigurationManager configurationManager,
			final I18nHelper i18nHelper,
			final PageBuilderService pageBuilderService) {
		this.configurationManager = configurationManager;
		this.i18nHelper = i18nHelper;
		this.pageBuilderService = pageBuilderService;
	}

	public String getContext() {
		return context;
	}

	public void setContext(final String context) {
		this.context = context;
	}

	/**
	 * Requires the scripts and styles of the admin pages for the page being rendered.
	 */
	protected void initPageResources() {
		pageBuilderService.assembler().resources().requireContext(WEB_RESOURCE_CONTEXT);
	}
}

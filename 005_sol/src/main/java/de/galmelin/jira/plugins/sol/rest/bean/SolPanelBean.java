package de.galmelin.jira.plugins.sol.rest.bean;

/**
 * What the issue panel asks for: the tab, the remote URL to call with its method, and the URL and
 * method the panel hands back for its next call.
 */
public class SolPanelBean {

	/**
	 * Boxed Integer, so a missing tabId stays null.
	 */
	private Integer	tabId;
	private String	callUrl;
	private String	method;
	private String	returnUrl;
	private String	returnMethod;

	// CONSTRUCTORS

	public SolPanelBean() {
	}

	// GETTER/SETTER

	public Integer getTabId() {
		return tabId;
	}

	public void setTabId(final Integer tabId) {
		this.tabId = tabId;
	}

	public String getCallUrl() {
		return callUrl;
	}

	public void setCallUrl(final String callUrl) {
		this.callUrl = callUrl;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(final String method) {
		this.method = method;
	}

	public String getReturnUrl() {
		return returnUrl;
	}

	public void setReturnUrl(final String returnUrl) {
		this.returnUrl = returnUrl;
	}

	public String getReturnMethod() {
		return returnMethod;
	}

	public void setReturnMethod(final String returnMethod) {
		this.returnMethod = returnMethod;
	}

	@Override
	public String toString() {
		return "SolPanelBean [tabId=" + tabId + ", callUrl=" + callUrl + ", method=" + method + ", returnUrl=" + returnUrl + ", returnMethod="
				+ returnMethod + "]";
	}

}

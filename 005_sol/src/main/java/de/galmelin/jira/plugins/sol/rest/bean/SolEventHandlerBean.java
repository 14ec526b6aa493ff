package de.galmelin.jira.plugins.sol.rest.bean;

/**
 * The call an event handler makes: host, port, path, method and body. The stored handler data is
 * this bean as JSON, and the handler form is built from its getter/setter pairs, so it has these
 * five properties and no other.
 */
public class SolEventHandlerBean {

	private String	host;
	private String	port;
	private String	path;
	private String	method;
	private String	body;

	// CONSTRUCTORS

	public SolEventHandlerBean() {
	}

	/**
	 * All five arguments are String and positional, so swapping two still compiles.
	 */
	public SolEventHandlerBean(final String host, final String port, final String path, final String method, final String body) {
		this.host = host;
		this.port = port;
		this.path = path;
		this.method = method;
		this.body = body;
	}

	// GETTER/SETTER

	public String getHost() {
		return host;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(final String port) {
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(final String method) {
		this.method = method;
	}

	public String getBody() {
		return body;
	}

	public void setBody(final String body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return "SolEventHandlerBean [host=" + host + ", port=" + port + ", path=" + path + ", method=" + method + ", body=" + body + "]";
	}

}

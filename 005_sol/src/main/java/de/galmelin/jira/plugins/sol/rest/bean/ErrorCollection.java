/*
 * JAXB-annotated wrapper that serializes a map of error entries under the element name errors.
 */
package de.galmelin.jira.plugins.sol.rest.bean;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorCollection {

	@XmlElement(name = "errors")
	Map<String, String> errors;

	public ErrorCollection(final Map<String, String> errors) {
		this.errors = errors;
	}

}

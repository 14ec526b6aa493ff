/*
 * Mutable bean for one mapping entry that pairs a local id with an interface id. It is tagged with
 * a SolMappingType and also carries info and converter strings.
 */
package de.galmelin.jira.plugins.sol.rest.bean;

import de.galmelin.jira.plugins.sol.enums.SolMappingType;

public class SolMappingEntryBean {

	private String			localId;
	private String			interfaceId;
	/**
	 * The only field typed as an enum; the other four are plain strings.
	 */
	private SolMappingType	mappingType;
	private String			info;
	private String			converter;

	// CONSTRUCTORS

	public SolMappingEntryBean() {
	}

	/**
	 * Assigns all five fields as given, without validation; nulls are stored unchanged.
	 */
	public SolMappingEntryBean(final String localId, final String interfaceId, final SolMappingType mappingType, final String info,
			final String converter) {
		// Calls Object's constructor and has no further effect.
		super();
		this.localId = localId;
		this.interfaceId = interfaceId;
		this.mappingType = mappingType;
		this.info = info;
		this.converter = converter;
	}

	// GETTER/SETTER

	public String getLocalId() {
		return localId;
	}

	public void setLocalId(final String localId) {
		this.localId = localId;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(final String interfaceId) {
		this.interfaceId = interfaceId;
	}

	public SolMappingType getMappingType() {
		return mappingType;
	}

	public void setMappingType(final SolMappingType mappingType) {
		this.mappingType = mappingType;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(final String info) {
		this.info = info;
	}

	public String getConverter() {
		return converter;
	}

	public void setConverter(final String converter) {
		this.converter = converter;
	}

	/**
	 * Lists all five fields, and null fields appear as the text null.
	 */
	@Override
	public String toString() {
		return "SolMappingEntryBean [localId=" + localId + ", interfaceId=" + interfaceId + ", mappingType=" + mappingType + ", info=" + info + ", converter="
				+ converter + "]";
	}

}

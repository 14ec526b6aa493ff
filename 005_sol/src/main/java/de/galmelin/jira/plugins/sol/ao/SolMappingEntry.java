/*
 * Active Objects entity for one entry of a SolMapping. It links back to its parent mapping, pairs
 * an interface id with a local id under a SolMappingType, keeps an unlimited-length converter text
 * and owns the SolValueMapping rows listed by getValueMapping.
 */
package de.galmelin.jira.plugins.sol.ao;

import de.galmelin.jira.plugins.sol.enums.SolMappingType;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * SOL mapping entry table.
 */
@Preload
public interface SolMappingEntry extends Entity {
	SolMapping getSolMapping();
	void setSolMapping(SolMapping solMapping);
	String getInterfaceId();
	void setInterfaceId(String interfaceId);
	String getLocalId();
	void setLocalId(String localId);
	SolMappingType getSolMappingType();
	void setSolMappingType(SolMappingType solMappingType);
	String getInfo();
	void setInfo(String info);
	@StringLength(StringLength.UNLIMITED)
	String getConverter();
	@StringLength(StringLength.UNLIMITED)
	void setConverter(String converter);
	@OneToMany
	SolValueMapping[] getValueMapping();
}

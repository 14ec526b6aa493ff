/*
 * Carries one mapping entry: its own id, the id of a mapping it refers to, an interface id, a
 * local id, type and name, a mapping type, free info text and a converter string. It is a mutable
 * bean with a full and an empty constructor, and it does no checks, so every field may be null.
 */
package de.galmelin.jira.plugins.sol.configuration;

public class SolMappingEntryWrapper {

    /**
     * A boxed Integer, so it can be null, and the empty constructor leaves it so; unboxing a null
     * value into an int throws NullPointerException.
     */
    private Integer id;

    /**
     * Refers to a mapping only by its numeric id; no object link is held.
     */
    private Integer solMappingId;

    private String interfaceId;

    private String localId;

    private String localType;

    private String localName;

    private String solMappingType;

    private String info;

    private String converter;

    /**
     * Parameter order follows field order. The two Integers and the seven strings are each
     * interchangeable to the compiler, so a swapped argument goes unnoticed.
     */
    public SolMappingEntryWrapper(Integer id, Integer solMappingId, String interfaceId, String localId, String localType, String localName,
            String solMappingType, String info, String converter) {
        super();
        this.id = id;
        this.solMappingId = solMappingId;
        this.interfaceId = interfaceId;
        this.localId = localId;
        this.localType = localType;
        this.localName = localName;
        this.solMappingType = solMappingType;
        this.info = info;
        this.converter = converter;
    }

    public SolMappingEntryWrapper() {
        super();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getSolMappingId() {
        return solMappingId;
    }

    public void setSolMappingId(Integer solMappingId) {
        this.solMappingId = solMappingId;
    }

    public String getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(String interfaceId) {
        this.interfaceId = interfaceId;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getLocalType() {
        return localType;
    }

    public void setLocalType(String localType) {
        this.localType = localType;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getSolMappingType() {
        return solMappingType;
    }

    public void setSolMappingType(String solMappingType) {
        this.solMappingType = solMappingType;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getConverter() {
        return converter;
    }

    public void setConverter(String converter) {
        this.converter = converter;
    }

    /**
     * Prints all nine fields.
     */
    @Override
    public String toString() {
        return "SolMappingEntryWrapper [id=" + id + ", solMappingId=" + solMappingId + ", interfaceId=" + interfaceId + ", localId=" + localId
                + ", localType=" + localType + ", localName=" + localName + ", solMappingType=" + solMappingType + ", info=" + info + ", converter="
                + converter + "]";
    }
}

/*
 * Holds one value mapping: an application and field, a source value and a target value, plus the
 * numeric id of a mapping entry. It is a mutable bean with a full and an empty constructor, and
 * nothing is checked, so every field may be null.
 */
package de.galmelin.jira.plugins.sol.configuration;

public class SolValueMappingWrapper {

    /**
     * A boxed Integer that refers to a mapping entry by id only; it is null when the empty
     * constructor is used.
     */
    private Integer solMappingEntryId;

    private String application;

    private String field;

    private String sourceValue;

    private String targetValue;

    /**
     * After the entry id come four strings in the order application, field, source value, target
     * value. Swapping source and target still compiles but reverses the mapping.
     */
    public SolValueMappingWrapper(Integer solMappingEntryId, String application, String field, String sourceValue, String targetValue) {
        super();
        this.solMappingEntryId = solMappingEntryId;
        this.application = application;
        this.field = field;
        this.sourceValue = sourceValue;
        this.targetValue = targetValue;
    }

    public SolValueMappingWrapper() {
        super();
    }

    public Integer getSolMappingEntryId() {
        return solMappingEntryId;
    }

    public void setSolMappingEntryId(Integer solMappingEntryId) {
        this.solMappingEntryId = solMappingEntryId;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(String sourceValue) {
        this.sourceValue = sourceValue;
    }

    public String getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(String targetValue) {
        this.targetValue = targetValue;
    }

    /**
     * Prints all five fields, with null ones shown as null.
     */
    @Override
    public String toString() {
        return "SolValueMappingWrapper [solMappingEntryId=" + solMappingEntryId + ", application=" + application + ", field=" + field + ", sourceValue="
                + sourceValue + ", targetValue=" + targetValue + "]";
    }
}

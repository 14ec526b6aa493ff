package de.galmelin.jira.plugins.sol.configuration;

/**
 * Flat data holder for one operation scheme (a SolMapping): name, description and operation type.
 */
public class SolOperationSchemeWrapper {

    /**
     * The scheme's id in the exporting instance. Mapping entries and event mappings of the same
     * file refer to it; on import it is only a map key, never stored.
     */
    private Integer id;

    private String name;

    private String description;

    /**
     * Name of a SolOperationPattern constant.
     */
    private String operationType;

    /**
     * The three String parameters are positional, so a swapped pair compiles without error.
     */
    public SolOperationSchemeWrapper(Integer id, String name, String description, String operationType) {
        super();
        this.id = id;
        this.name = name;
        this.description = description;
        this.operationType = operationType;
    }

    /**
     * Every field stays null until it is set.
     */
    public SolOperationSchemeWrapper() {
        super();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    @Override
    public String toString() {
        return "SolOperationSchemeWrapper [id=" + id + ", name=" + name + ", description=" + description + ", operationType=" + operationType + "]";
    }
}

package de.galmelin.jira.plugins.sol.configuration;

/**
 * Flat data holder for one event mapping: an account's event and the operation scheme it runs.
 */
public class SolEventMappingWrapper {

    private String accountId;

    private String event;

    /**
     * Name of a SolOperationPattern constant.
     */
    private String operationPattern;

    private String modus;

    /**
     * Id of the operation scheme in the exporting instance, the same value as
     * SolOperationSchemeWrapper.id. Integer, so it may be null.
     */
    private Integer solMappingId;

    /**
     * The four String parameters are positional, so a swapped pair compiles without error.
     */
    public SolEventMappingWrapper(String accountId, String event, String operationPattern, String modus, Integer solMappingId) {
        super();
        this.accountId = accountId;
        this.event = event;
        this.operationPattern = operationPattern;
        this.modus = modus;
        this.solMappingId = solMappingId;
    }

    /**
     * Every field stays null until it is set.
     */
    public SolEventMappingWrapper() {
        super();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getOperationPattern() {
        return operationPattern;
    }

    public void setOperationPattern(String operationPattern) {
        this.operationPattern = operationPattern;
    }

    public String getModus() {
        return modus;
    }

    public void setModus(String modus) {
        this.modus = modus;
    }

    public Integer getSolMappingId() {
        return solMappingId;
    }

    public void setSolMappingId(Integer solMappingId) {
        this.solMappingId = solMappingId;
    }

    @Override
    public String toString() {
        return "SolEventMappingWrapper [accountId=" + accountId + ", event=" + event + ", operationPattern=" + operationPattern + ", modus=" + modus
                + ", solMappingId=" + solMappingId + "]";
    }
}

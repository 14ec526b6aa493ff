package de.galmelin.jira.plugins.sol.services;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.galmelin.jira.plugins.sol.ao.dao.SolAccountDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventHandlerDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventTaskDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolIssueLinkDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolLinkMappingDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolMappingDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolOperationTaskDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolPanelTabDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolPropertyDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolTransactionLogDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolUnifiedIdDao;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jira registers this as a Spring component. It bundles all eleven DAOs into one bean, so a
 * service depends on this class instead of on each DAO.
 */
@JiraComponent
public class SolEntityService {

    /**
     * Every field is final and is set only in the constructor. Each getter therefore returns the
     * same instance for the life of the bean.
     */
    private final transient SolAccountDao accountDao;
    private final transient SolEventHandlerDao eventHandlerDao;
    private final transient SolEventTaskDao eventTaskDao;
    private final transient SolMappingDao mappingDao;
    private final transient SolOperationTaskDao operationTaskDao;
    private final transient SolPropertyDao propertyDao;
    private final transient SolUnifiedIdDao unifiedIdDao;

    /**
     * These four DAOs are injected and exposed in the same way as the group above. Nothing in this
     * class makes them differ.
     */
    private final transient SolTransactionLogDao transactionLogDao;
    private final transient SolPanelTabDao panelTabDao;
    private final transient SolIssueLinkDao solIssueLinkDao;
    private final transient SolLinkMappingDao solLinkMappingDao;

    /**
     * Instantiates a new Entity service.
     *
     * @param accountDao the account dao
     * @param eventHandlerDao the event handler dao
     * @param eventTaskDao the event task dao
     * @param mappingDao the mapping dao
     * @param operationTaskDao the operation task dao
     * @param propertyDao the property dao
     * @param unifiedIdDao the unified id dao
     * @param transactionLogDao the transaction log dao
     * @param panelTabDao the panel tab dao
     * @param solIssueLinkDao the sol issue link dao
     * @param solLinkMappingDao the sol link mapping dao
     */
    @Autowired
    public SolEntityService(final SolAccountDao accountDao,
                            final SolEventHandlerDao eventHandlerDao,
                            final SolEventTaskDao eventTaskDao,
                            final SolMappingDao mappingDao,
                            final SolOperationTaskDao operationTaskDao,
                            final SolPropertyDao propertyDao,
                            final SolUnifiedIdDao unifiedIdDao,
                            final SolTransactionLogDao transactionLogDao,
                            final SolPanelTabDao panelTabDao,
                            final SolIssueLinkDao solIssueLinkDao,
                            final SolLinkMappingDao solLinkMappingDao) {
        // Nothing here checks for null. A getter hands back exactly what the container injected.
        super();
        this.accountDao = accountDao;
        this.eventHandlerDao = eventHandlerDao;
        this.eventTaskDao = eventTaskDao;
        this.mappingDao = mappingDao;
        this.operationTaskDao = operationTaskDao;
        this.propertyDao = propertyDao;
        this.unifiedIdDao = unifiedIdDao;
        this.transactionLogDao = transactionLogDao;
        this.panelTabDao = panelTabDao;
        this.solIssueLinkDao = solIssueLinkDao;
        this.solLinkMappingDao = solLinkMappingDao;
    }

    /**
     * Gets account dao.
     *
     * @return the account dao
     */
    public SolAccountDao getAccountDao() {
        // Callers use the DAO directly, so this class adds no transaction scope or validation
        // around DAO calls.
        return accountDao;
    }

    /**
     * Gets event handler dao.
     *
     * @return the event handler dao
     */
    public SolEventHandlerDao getEventHandlerDao() {
        return eventHandlerDao;
    }

    /**
     * Gets event task dao.
     *
     * @return the event task dao
     */
    public SolEventTaskDao getEventTaskDao() {
        return eventTaskDao;
    }

    /**
     * Gets mapping dao.
     *
     * @return the mapping dao
     */
    public SolMappingDao getMappingDao() {
        return mappingDao;
    }

    /**
     * Gets operation task dao.
     *
     * @return the operation task dao
     */
    public SolOperationTaskDao getOperationTaskDao() {
        return operationTaskDao;
    }

    /**
     * Gets property dao.
     *
     * @return the property dao
     */
    public SolPropertyDao getPropertyDao() {
        return propertyDao;
    }

    /**
     * Gets unified id dao.
     *
     * @return the unified id dao
     */
    public SolUnifiedIdDao getUnifiedIdDao() {
        return unifiedIdDao;
    }

    /**
     * Gets transaction log dao.
     *
     * @return the transaction log dao
     */
    public SolTransactionLogDao getTransactionLogDao() {
        return transactionLogDao;
    }

    /**
     * Gets panel tab dao.
     *
     * @return the panel tab dao
     */
    public SolPanelTabDao getPanelTabDao() {
        return panelTabDao;
    }

    /**
     * Gets sol issue link dao.
     *
     * @return the sol issue link dao
     */
    public SolIssueLinkDao getSolIssueLinkDao() {
        return solIssueLinkDao;
    }

    /**
     * Gets sol link mapping dao.
     *
     * @return the sol link mapping dao
     */
    public SolLinkMappingDao getSolLinkMappingDao() {
        return solLinkMappingDao;
    }
}

/*
 * Persists and queries a rolling log of SolTransactionLog entries through ActiveObjects. create
 * first tries to reuse the oldest entry older than one day, so the table grows only while every
 * row is recent. getAll and findByFilter return pages of at most LIMIT rows, the newest first.
 * findByFilter builds a parameterized WHERE clause of substring LIKE matches from the non-blank
 * filter fields. It counts the matches to get a page count, clamps the requested page into range,
 * writing it back into the given FilterParameters, and then fetches that page.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolTransactionLog;
import de.galmelin.jira.plugins.sol.beans.FilterParameters;
import de.galmelin.jira.plugins.sol.beans.TransactionLogFilterResult;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService(SolTransactionLogDao.class )
@JiraComponent
public class SolTransactionLogDaoImpl implements SolTransactionLogDao {

    private static final Logger LOG = LoggerFactory.getLogger( SolTransactionLogDaoImpl.class);
    /**
     * Page size for getAll and findByFilter, and the divisor for the page count.
     */
    private static final Integer LIMIT = 30;

    @ComponentImport
    private final ActiveObjects ao;

    @Autowired
    public SolTransactionLogDaoImpl( ActiveObjects ao ) {
        this.ao = ao;
    }

    @Override
    public SolTransactionLog findById(int id) {
        return ao.get(SolTransactionLog.class, id);
    }

    @Override
    public SolTransactionLog findByAccountId(String accountId) {
        // The query has no order, so with several matching rows which one is first is up to the
        // database.
        Query query = Query.select().where("ACCOUNT_ID = ?", accountId);
        SolTransactionLog[] solTransactionLogs =  ao.find(SolTransactionLog.class, query);
        if (solTransactionLogs != null && solTransactionLogs.length > 0) {
            return solTransactionLogs[0];
        }else {
            return null;
        }
    }

    @Override
    public SolTransactionLog findByUsername(String username) {
        // Same rule as findByAccountId: the first unordered match, or null.
        Query query = Query.select().where("USERNAME = ?", username);
        SolTransactionLog[] solTransactionLogs =  ao.find(SolTransactionLog.class, query);
        if (solTransactionLogs != null && solTransactionLogs.length > 0) {
            return solTransactionLogs[0];
        }else {
            return null;
        }
    }

    @Override
    public List<SolTransactionLog> getAll() {
        // Returns at most LIMIT rows, the newest by CREATED; older rows are left out.
        SolTransactionLog[] solTransactionLogs = ao.find(SolTransactionLog.class, Query.select().order("CREATED DESC").limit(LIMIT));
        if (solTransactionLogs !=null && solTransactionLogs.length > 0) {
            LOG.debug("[TWXC]SolTransactionLog getAll found entries: " + solTransactionLogs.length);
            return Arrays.asList(solTransactionLogs);
        }
        return Collections.emptyList();
    }

    @Override
    public void deleteById(int id) {
        // An id with no row is a no-op.
        SolTransactionLog solTransactionLog = findById(id);
        if (solTransactionLog != null) {
            delete(solTransactionLog);
        }
    }

    @Override
    public void delete(SolTransactionLog solTransactionLog) {
        ao.delete(solTransactionLog);
    }

    @Override
    public void deleteAll() {
        try {
            // Comparing ID with 0 matches every row with a non-negative id, so one SQL statement
            // clears the table.
            ao.deleteWithSQL(SolTransactionLog.class, "ID >= ?", 0);
        }catch (Exception e) {
            // If the first form fails, it is retried with the column name in double quotes, which
            // standard SQL reads as an exact-case identifier. A second failure propagates to the
            // caller.
            ao.deleteWithSQL(SolTransactionLog.class, "\"ID\" >= ?", 0);
        }

    }

    @Override
    public SolTransactionLog create(String accountId, String event, String issueKey, String remoteObject, String username, String status, String message, String data, Timestamp created) {
        // Reusing an expired row caps growth. Every field set below is overwritten, so the reused
        // row keeps only its id.
        SolTransactionLog solTransactionLog = getFreeOldLog();
        if (solTransactionLog == null) {
            solTransactionLog = ao.create(SolTransactionLog.class);
        }
        solTransactionLog.setAccountId(accountId);
        solTransactionLog.setEvent(event);
        solTransactionLog.setIssueKey(issueKey);
        solTransactionLog.setRemoteObject(remoteObject);
        solTransactionLog.setUsername(username);
        solTransactionLog.setStatus(status);
        // A message longer than 255 characters is cut to 252 characters plus "...", e.g. 300
        // characters become 255. A null message stays null.
        solTransactionLog.setMessage(StringUtils.abbreviate(message, 255));
        solTransactionLog.setData(data);

        if (created != null) {
            solTransactionLog.setCreated(created);
        }else {
            // A null timestamp is replaced by the current time.
            solTransactionLog.setCreated(new Timestamp(System.currentTimeMillis()));
        }
        solTransactionLog.save();
        // The log line prints the full message, not the shortened one.
        LOG.debug("[TWXC]SolTransactionLog created: " + message);
        return solTransactionLog;
    }

    private SolTransactionLog getFreeOldLog() {
        // The cutoff is one day before now, read in the JVM default time zone by LocalDateTime and
        // Timestamp.valueOf.
        LocalDateTime date =  LocalDateTime.now().minusDays(1);
        Timestamp timestamp = Timestamp.valueOf(date);

        // Ascending order puts the oldest expired row first, and that row is the one reused. All
        // expired rows are loaded, but only the first is used.
        Query query = Query.select().where("CREATED < ?", timestamp).order("CREATED ASC");
        SolTransactionLog[] solTransactionLogs =  ao.find(SolTransactionLog.class, query);
        if (solTransactionLogs != null && solTransactionLogs.length > 0) {
           LOG.debug("[TWXC][getFreeOldLog] found old transactionlogs: " + solTransactionLogs.length);
           return solTransactionLogs[0];
        }
        LOG.debug("[TWXC][getFreeOldLog] found no old transactionlogs");

        return null;
    }

    @Override
    public TransactionLogFilterResult findByFilter(FilterParameters filterParameters) {
        LOG.debug("[TWXC][findByFilter] filterParameters: " + filterParameters);
        // The result always carries a non-null list, empty when nothing matches.
        TransactionLogFilterResult filterResult = new TransactionLogFilterResult();
        filterResult.setTransactionLogs(new ArrayList<>());

        List<String> whereStatements = new ArrayList<String>();
        List<Object> whereStatementParams = new ArrayList<Object>();

        // Each non-blank filter adds one clause and one parameter in the same order, so the ?
        // placeholders line up with whereQueryParameters.
        if (StringUtils.isNotBlank(filterParameters.getFilterAccount())) {
            whereStatements.add("ACCOUNT_ID LIKE ?");
            whereStatementParams.add(getLikeQuote(filterParameters.getFilterAccount()));
        }

        if (StringUtils.isNotBlank(filterParameters.getFilterEvent())) {
            whereStatements.add("EVENT LIKE ?");
            whereStatementParams.add(getLikeQuote(filterParameters.getFilterEvent()));
        }

        if (StringUtils.isNotBlank(filterParameters.getFilterIssueKey())) {
            whereStatements.add("ISSUE_KEY LIKE ?");
            whereStatementParams.add(getLikeQuote(filterParameters.getFilterIssueKey()));
        }

        if (StringUtils.isNotBlank(filterParameters.getFilterObjectKey())) {
            whereStatements.add("REMOTE_OBJECT LIKE ?");
            whereStatementParams.add(getLikeQuote(filterParameters.getFilterObjectKey()));
        }

        if (StringUtils.isNotBlank(filterParameters.getFilterStatus())) {
            whereStatements.add("STATUS LIKE ?");
            whereStatementParams.add(getLikeQuote(filterParameters.getFilterStatus()));
        }

        // E.g. account "abc" and status "OK" give "ACCOUNT_ID LIKE ? AND STATUS LIKE ?" with
        // "%abc%" and "%OK%". With no filters this is an empty string, which is why later steps
        // check whereStatementParams before adding a where.
        String whereQuery = String.join(" AND ", whereStatements);
        LOG.debug("[TWXC][findByFilter] whereQuery: " + whereQuery);
        Object[] whereQueryParameters = whereStatementParams.toArray();

        // The count uses the same clause as the fetch, so the page count reflects only the
        // matching rows.
        int pages = getPageCount(whereStatementParams, whereQuery, whereQueryParameters);
        filterResult.setPageCount(pages);

        // A page past the end is clamped to the last one, e.g. 65 rows give 3 pages, so page 5
        // becomes page 3. The page stays at 1 or more, also when no row matches.
        if (filterParameters.getPage() > pages) {
           filterParameters.setPage(pages);
        }
        if (filterParameters.getPage() < 1) {
           filterParameters.setPage(1);
        }

        SolTransactionLog[] solTransactionLogs = getTransactionLogs(filterParameters, whereStatementParams, whereQuery, whereQueryParameters);
        if (solTransactionLogs != null && solTransactionLogs.length > 0) {
            filterResult.getTransactionLogs().addAll(Arrays.asList(solTransactionLogs));
            // The page is set only when rows were found. Otherwise the result keeps its default
            // page.
            filterResult.setPage(filterParameters.getPage());
        }

        return filterResult;
    }

    private SolTransactionLog[] getTransactionLogs(FilterParameters filterParameters, List<Object> whereStatementParams, String whereQuery, Object[] whereQueryParameters) {
        // After clamping the page is at least 1, so the offset is never negative: page 3 gives
        // offset 60, which is rows 61 to 90 in newest-first order.
        Query findQuery = Query.select()
                .offset(LIMIT * (filterParameters.getPage()-1))
                .limit(LIMIT)
                .order("CREATED DESC");
        // An empty where string would be invalid, so the clause is added only when at least one
        // filter applies.
        if (!whereStatementParams.isEmpty()) {
            findQuery = findQuery.where(whereQuery, whereQueryParameters);
        }
        return ao.find(SolTransactionLog.class, findQuery);
    }

    private int getPageCount(List<Object> whereStatementParams, String whereQuery, Object[] whereQueryParameters) {
        Query countQuery = Query.select();
        if (!whereStatementParams.isEmpty()) {
            countQuery = countQuery.where(whereQuery, whereQueryParameters);
        }
        Integer logCount = ao.count(SolTransactionLog.class, countQuery);
        // Divides the count by LIMIT and rounds up: 65 rows give 2.1667, so 3 pages; 60 give
        // exactly 2; 0 give 0.
        return roundUp(((double)logCount)/LIMIT);
    }

    private String getLikeQuote(String param) {
        // Wraps the value in % so LIKE matches it anywhere in the column.
        return "%" + param + "%";
    }

    /**
     * Ceiling of the absolute value, e.g. 2.1667 has whole part 2 and fraction 0.1667, so 3. Row
     * counts are never negative, so here it acts as an ordinary ceiling.
     */
    private int roundUp(double value) {
        double absoluteValue = Math.abs(value);
        int wholePart = (int) absoluteValue;
        double fraction = absoluteValue - wholePart;
        if (fraction > 0.0) {
            return wholePart + 1;
        }
        return wholePart;
    }

}

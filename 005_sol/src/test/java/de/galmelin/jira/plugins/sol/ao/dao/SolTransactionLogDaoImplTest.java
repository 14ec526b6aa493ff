/*
 * Tests the paged, filtered transaction log query on a fresh in-memory H2 database for each test.
 * Rows get timestamps counted back from one fixed now, so K-0 is the newest. findByFilter is
 * driven with a FilterParameters built like the log screen's. The tests check the rows returned,
 * the page count and the page actually used.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.galmelin.jira.plugins.sol.ao.SolTransactionLog;
import de.galmelin.jira.plugins.sol.beans.FilterParameters;
import de.galmelin.jira.plugins.sol.beans.TransactionLogFilterResult;

import java.sql.Timestamp;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ao.H2ActiveObjects;

/**
 * The transaction log page: substring filters joined by AND, 30 rows a page newest first, a too-high page clamped.
 */
public class SolTransactionLogDaoImplTest {

	private H2ActiveObjects ao;
	private SolTransactionLogDaoImpl dao;
	private final long now = System.currentTimeMillis();

	@Before
	public void setUp() {
		ao = new H2ActiveObjects("jdbc:h2:mem:transactionlog" + System.nanoTime());
		ao.migrate(SolTransactionLog.class);
		dao = new SolTransactionLogDaoImpl(ao);
	}

	@After
	public void tearDown() {
		ao.close();
	}

	@Test
	public void everyFilterNarrowsBySubstringAndAllMustMatch() {
		// Each of the five rows after this one differs from it in exactly one field. So each
		// filter is shown to exclude rows on its own, and only the row that matches all five
		// remains.
		int match = log("acc-main", "ISSUECREATED", "PRJ-12", "OBJ-77", "SUCCESS", 0);
		log("acc-other", "ISSUECREATED", "PRJ-12", "OBJ-77", "SUCCESS", 1);
		log("acc-main", "ISSUEUPDATED", "PRJ-12", "OBJ-77", "SUCCESS", 2);
		log("acc-main", "ISSUECREATED", "ABC-12", "OBJ-77", "SUCCESS", 3);
		log("acc-main", "ISSUECREATED", "PRJ-12", "OBJ-99", "SUCCESS", 4);
		log("acc-main", "ISSUECREATED", "PRJ-12", "OBJ-77", "ERROR", 5);

		FilterParameters filter = filter(1);
		// Each filter value is only part of the stored value, e.g. "main" in "acc-main" and "SUCC"
		// in "SUCCESS".
		filter.setFilterAccount("main");
		filter.setFilterEvent("CREATED");
		filter.setFilterIssueKey("PRJ");
		filter.setFilterObjectKey("77");
		filter.setFilterStatus("SUCC");
		List<SolTransactionLog> rows = dao.findByFilter(filter).getTransactionLogs();

		assertEquals(1, rows.size());
		assertEquals(match, rows.get(0).getID());
	}

	@Test
	public void pageHoldsThirtyRowsNewestFirst() {
		logs(61);

		TransactionLogFilterResult result = dao.findByFilter(filter(2));

		// 61 rows at 30 a page need 3 pages (30, 30, 1). Page 2 holds the 31st to 60th newest
		// rows, which are K-30 to K-59.
		assertEquals(3, result.getPageCount());
		assertEquals(Integer.valueOf(2), result.getPage());
		List<SolTransactionLog> rows = result.getTransactionLogs();
		assertEquals(30, rows.size());
		assertEquals("K-30", rows.get(0).getIssueKey());
		assertEquals("K-59", rows.get(29).getIssueKey());
	}

	@Test
	public void pageBeyondTheLastIsClampedToTheLast() {
		logs(31);

		TransactionLogFilterResult result = dao.findByFilter(filter(5));

		// 31 rows make 2 pages, so page 5 is clamped to 2, whose only row is the oldest, K-30.
		assertEquals(Integer.valueOf(2), result.getPage());
		assertEquals(1, result.getTransactionLogs().size());
		assertEquals("K-30", result.getTransactionLogs().get(0).getIssueKey());
	}

	@Test
	public void emptyLogAnswersPageOneWithNoRows() {
		FilterParameters filter = filter(1);

		TransactionLogFilterResult result = dao.findByFilter(filter);

		// With no rows the page count is 0, but the page stays 1, so clamping to the last page
		// does not produce page 0.
		assertEquals(Integer.valueOf(1), filter.getPage());
		assertEquals(0, result.getPageCount());
		assertTrue(result.getTransactionLogs().isEmpty());
	}

	/** A filter as the log screen sends it: empty filter fields and a page. */
	private static FilterParameters filter(int page) {
		FilterParameters filter = new FilterParameters();
		filter.setFilterAccount("");
		filter.setFilterEvent("");
		filter.setFilterIssueKey("");
		filter.setFilterObjectKey("");
		filter.setFilterStatus("");
		filter.setPage(page);
		return filter;
	}

	/** Entries K-0 (newest) to K-(count-1) (oldest), a second apart. */
	private void logs(int count) {
		for (int i = 0; i < count; i++) {
			log("acc", "ISSUECREATED", "K-" + i, "OBJ-" + i, "SUCCESS", i);
		}
	}

	/**
	 * secondsAgo is multiplied by a long literal, so the millisecond offset is computed in long
	 * arithmetic and does not overflow int.
	 */
	private int log(String accountId, String event, String issueKey, String remoteObject, String status, int secondsAgo) {
		return dao.create(accountId, event, issueKey, remoteObject, "admin", status, "message", "{}",
				new Timestamp(now - secondsAgo * 1000L)).getID();
	}
}

/*
 * Tests the comparators of event mappings, mapping entries and value mappings without a database.
 * Each entity is a dynamic proxy that answers only the getters it is given. Every test compares in
 * both argument orders, so a comparator that is not symmetric, or that treats a blank value
 * differently from a missing one, fails.
 */
package de.galmelin.jira.plugins.sol.comparators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.galmelin.jira.plugins.sol.ao.SolEventMapping;
import de.galmelin.jira.plugins.sol.ao.SolMappingEntry;
import de.galmelin.jira.plugins.sol.ao.SolValueMapping;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The orders of the mapping screens: a blank or missing value sorts first, and two of them compare equal both ways.
 */
public class SolComparatorsTest {

	@Test
	public void eventMappingsWithBlankAccountOrNoOperationCompareBothWaysAlike() {
		SolEventMappingComparator comparator = new SolEventMappingComparator();
		SolEventMapping blank = entity(SolEventMapping.class, "getAccountId", " ");
		SolEventMapping none = entity(SolEventMapping.class, "getAccountId", null);
		SolEventMapping account = entity(SolEventMapping.class, "getAccountId", "ACC");
		SolEventMapping sameAccount = entity(SolEventMapping.class, "getAccountId", "ACC");
		SolEventMapping create = entity(SolEventMapping.class, "getAccountId", "ACC", "getOperationPattern", SolOperationPattern.CREATE_ISSUE);

		// A blank account (" ") and a null account compare as equal in both directions, and either
		// one sorts before "ACC".
		assertEquals(0, comparator.compare(blank, none));
		assertEquals(0, comparator.compare(none, blank));
		assertTrue(comparator.compare(account, none) > 0);
		assertTrue(comparator.compare(none, account) < 0);
		assertEquals(0, comparator.compare(account, sameAccount));
		// When the accounts are equal, a set operation pattern sorts after a missing one.
		assertTrue(comparator.compare(create, account) > 0);
		assertTrue(comparator.compare(account, create) < 0);
	}

	@Test
	public void mappingEntriesWithBlankOrMissingIdsCompareBothWaysAlike() {
		SolMappingEntryComparator comparator = new SolMappingEntryComparator();
		SolMappingEntry a = entity(SolMappingEntry.class, "getInterfaceId", "", "getLocalId", "a");
		SolMappingEntry b = entity(SolMappingEntry.class, "getInterfaceId", null, "getLocalId", "b");
		SolMappingEntry named = entity(SolMappingEntry.class, "getInterfaceId", "TITLE", "getLocalId", null);

		// Both interface ids are blank or null and tie, so the local ids decide the order: "a"
		// before "b".
		assertTrue(comparator.compare(a, b) < 0);
		assertTrue(comparator.compare(b, a) > 0);
		// A set interface id sorts after a missing one, even though its own local id is null.
		assertTrue(comparator.compare(named, b) > 0);
		assertTrue(comparator.compare(b, named) < 0);
		assertEquals(0, comparator.compare(named, named));
	}

	@Test
	public void valueMappingsWithBlankOrMissingValuesCompareBothWaysAlike() {
		SolValueMappingComparator comparator = new SolValueMappingComparator();
		SolValueMapping a = entity(SolValueMapping.class, "getField", " ", "getSourceValue", "1");
		SolValueMapping b = entity(SolValueMapping.class, "getField", null, "getSourceValue", "2");
		SolValueMapping field = entity(SolValueMapping.class, "getField", "priority", "getSourceValue", null);

		// The fields " " and null tie, so the source values "1" and "2" give the order.
		assertTrue(comparator.compare(a, b) < 0);
		assertTrue(comparator.compare(b, a) > 0);
		assertTrue(comparator.compare(field, b) > 0);
		assertTrue(comparator.compare(b, field) < 0);
		assertEquals(0, comparator.compare(field, field));
	}

	/** An entity whose getters answer the given values ({@code getter, value, ...}), null for any other. */
	private static <T> T entity(Class<T> type, Object... getterValues) {
		Map<String, Object> values = new HashMap<>();
		// Arguments are taken two at a time, so an odd last argument is ignored.
		for (int i = 0; i + 1 < getterValues.length; i += 2) {
			values.put((String) getterValues[i], getterValues[i + 1]);
		}
		// The proxy implements only the entity interface and answers every call by method name
		// alone, ignoring the arguments.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> values.get(method.getName())));
	}
}

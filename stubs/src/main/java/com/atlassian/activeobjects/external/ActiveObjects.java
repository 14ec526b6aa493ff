/** Stand-in for Atlassian's ActiveObjects service (API type, only the members the plug-ins call); implemented by standin.ao.H2ActiveObjects. */
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/** Access to a plug-in's entity tables. */
public interface ActiveObjects {

	/** @return the entity with this primary key, or null when there is none */
	<T extends RawEntity<K>, K> T get(Class<T> type, K key);

	/** @return every row of the entity's table, never null */
	<T extends RawEntity<K>, K> T[] find(Class<T> type);

	/** @return the rows matching the query, never null */
	<T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

	/** Inserts a row at once, with the given column values (the others null), and returns it. */
	<T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

	/** @return the number of rows matching the query's where clause */
	<T extends RawEntity<K>, K> int count(Class<T> type, Query query);

	void delete(RawEntity<?>... entities);

	/** Deletes the rows matching the SQL criteria (a where clause, parameters bound in order). */
	<T extends RawEntity<K>, K> int deleteWithSQL(Class<T> type, String criteria, Object... parameters);

	/** Forgets cached values; the stand-in keeps no cache across calls. */
	void flushAll();
}

/** Stand-in for ActiveObjects' RawEntity (API type, only the members the plug-ins call); implemented by standin.ao.H2ActiveObjects. */
package net.java.ao;

/**
 * Base of every entity interface. Setters only change the entity in memory until {@link #save()} writes them.
 *
 * @param <T> type of the primary key
 */
public interface RawEntity<T> {

	/** Writes the values set since the last save to the database. */
	void save();
}

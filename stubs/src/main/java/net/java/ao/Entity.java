/** Stand-in for ActiveObjects' Entity (API type, only the members the plug-ins call); implemented by standin.ao.H2ActiveObjects. */
package net.java.ao;

/** An entity with an int primary key in column {@code ID}, generated on insert. */
public interface Entity extends RawEntity<Integer> {

	int getID();
}

/** Stand-in for ActiveObjects' StringLength (API type, only the members the plug-ins use). */
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Length of a String column; {@link #UNLIMITED} makes it a long text (CLOB) column. Default is 255. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {

	int UNLIMITED = -1;

	int value();
}

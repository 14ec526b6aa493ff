/** Stand-in for ActiveObjects' OneToMany (API type, only the members the plug-ins use). */
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter returning an array of child entities: the rows of the child table whose column referring to this
 * entity (the child's getter returning this entity's type) holds this entity's ID. Read fresh on every call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OneToMany {
}

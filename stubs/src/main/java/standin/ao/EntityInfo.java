/** Stand-in host: table layout of one ActiveObjects entity interface, read from its getters and setters (for H2ActiveObjects). */
package standin.ao;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.RawEntity;
import net.java.ao.schema.StringLength;

/**
 * Table name = UPPER_SNAKE of the interface's simple name; one column per property (getX/isX/setX) in UPPER_SNAKE,
 * a property of an entity type is an int column {@code <NAME>_ID}; {@code ID} is the generated int primary key.
 */
final class EntityInfo {

	/** One column of the table. */
	static final class Column {
		final String name;
		final Class<?> javaType;
		final boolean clob;
		final int length;

		Column(String name, Class<?> javaType, boolean clob, int length) {
			this.name = name;
			this.javaType = javaType;
			this.clob = clob;
			this.length = length;
		}

		boolean isEntityRef() {
			return RawEntity.class.isAssignableFrom(javaType);
		}

		String sqlType() {
			Class<?> t = javaType;
			if (t == String.class) {
				return clob ? "CHARACTER LARGE OBJECT" : "VARCHAR(" + length + ")";
			}
			if (t.isEnum()) {
				return "VARCHAR(255)";
			}
			if (isEntityRef() || t == int.class || t == Integer.class || t == short.class || t == Short.class) {
				return "INTEGER";
			}
			if (t == long.class || t == Long.class) {
				return "BIGINT";
			}
			if (t == boolean.class || t == Boolean.class) {
				return "BOOLEAN";
			}
			if (t == double.class || t == Double.class) {
				return "DOUBLE PRECISION";
			}
			if (t == float.class || t == Float.class) {
				return "REAL";
			}
			if (java.util.Date.class.isAssignableFrom(t)) {
				return "TIMESTAMP";
			}
			throw new IllegalArgumentException("Unsupported property type " + t.getName() + " for column " + name);
		}
	}

	final Class<?> type;
	final String table;
	/** Columns by name, without ID. */
	final Map<String, Column> columns;
	final Map<Method, Column> getters;
	final Map<Method, Column> setters;
	/** @OneToMany getters and the child entity type of each. */
	final Map<Method, Class<?>> oneToMany;

	EntityInfo(Class<?> type) {
		if (!type.isInterface() || !RawEntity.class.isAssignableFrom(type)) {
			throw new IllegalArgumentException(type.getName() + " is not an entity interface");
		}
		this.type = type;
		// The table is named by UPPER_SNAKE of the simple name alone, whereas ActiveObjects in an
		// Atlassian host puts an AO_ prefix and a hash before it, so SQL written against these
		// names will not match a real database.
		this.table = toUpperSnake(type.getSimpleName());
		Map<String, Column> cols = new LinkedHashMap<>();
		Map<Method, Column> gets = new HashMap<>();
		Map<Method, Column> sets = new HashMap<>();
		Map<Method, Class<?>> many = new HashMap<>();
		Map<String, Method> getterByProp = new LinkedHashMap<>();
		Map<String, Method> setterByProp = new LinkedHashMap<>();
		for (Method m : type.getMethods()) {
			Class<?> owner = m.getDeclaringClass();
			if (owner == RawEntity.class || owner == Entity.class || Modifier.isStatic(m.getModifiers()) || m.isDefault()) {
				continue;
			}
			// Properties are found only by the get, is and set prefixes; the @Accessor and
			// @Mutator annotations that ActiveObjects honours for naming are not looked at here.
			String n = m.getName();
			if (m.getParameterCount() == 0 && m.getReturnType() != void.class) {
				if (m.isAnnotationPresent(OneToMany.class)) {
					if (!m.getReturnType().isArray()) {
						throw new IllegalArgumentException("@OneToMany getter must return an array: " + m);
					}
					many.put(m, m.getReturnType().getComponentType());
				} else if (n.startsWith("get") && n.length() > 3) {
					getterByProp.put(n.substring(3), m);
				} else if (n.startsWith("is") && n.length() > 2
						&& (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
					getterByProp.put(n.substring(2), m);
				}
			} else if (m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3) {
				setterByProp.put(n.substring(3), m);
			}
		}
		for (Map.Entry<String, Method> e : getterByProp.entrySet()) {
			Method setter = setterByProp.get(e.getKey());
			Column c = column(e.getKey(), e.getValue().getReturnType(), e.getValue(), setter);
			cols.put(c.name, c);
			gets.put(e.getValue(), c);
			if (setter != null) {
				sets.put(setter, c);
			}
		}
		for (Map.Entry<String, Method> e : setterByProp.entrySet()) {
			if (!getterByProp.containsKey(e.getKey())) {
				Column c = column(e.getKey(), e.getValue().getParameterTypes()[0], null, e.getValue());
				cols.put(c.name, c);
				sets.put(e.getValue(), c);
			}
		}
		this.columns = Collections.unmodifiableMap(cols);
		this.getters = Collections.unmodifiableMap(gets);
		this.setters = Collections.unmodifiableMap(sets);
		this.oneToMany = Collections.unmodifiableMap(many);
	}

	private static Column column(String property, Class<?> javaType, Method getter, Method setter) {
		StringLength len = getter != null ? getter.getAnnotation(StringLength.class) : null;
		if (len == null && setter != null) {
			len = setter.getAnnotation(StringLength.class);
		}
		boolean clob = len != null && len.value() == StringLength.UNLIMITED;
		int length = len != null && len.value() > 0 ? len.value() : 255;
		String name = toUpperSnake(property);
		if (RawEntity.class.isAssignableFrom(javaType)) {
			name = name + "_ID";
		}
		return new Column(name, javaType, clob, length);
	}

	/** @return the column of this (child) table that refers to the given parent entity type */
	Column referenceTo(Class<?> parentType) {
		for (Column c : columns.values()) {
			if (c.isEntityRef() && c.javaType.isAssignableFrom(parentType)) {
				return c;
			}
		}
		throw new IllegalStateException(table + " has no property of type " + parentType.getName());
	}

	/** "AccountId" becomes "ACCOUNT_ID", "SolMappingEntry" becomes "SOL_MAPPING_ENTRY", "ID" stays "ID". */
	static String toUpperSnake(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i > 0 && Character.isUpperCase(c)) {
				char prev = name.charAt(i - 1);
				boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
				if (Character.isLowerCase(prev) || Character.isDigit(prev) || (Character.isUpperCase(prev) && nextLower)) {
					sb.append('_');
				}
			}
			sb.append(Character.toUpperCase(c));
		}
		return sb.toString();
	}
}

/** Stand-in host: state of one ActiveObjects entity proxy (one row), for H2ActiveObjects. */
package standin.ao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the row's values as loaded (database form: enum names, entity IDs, timestamps); setters keep their values
 * until {@code save()} writes them; getters return the value set last, else the loaded one. Entity properties and
 * {@code @OneToMany} arrays are read from the database on each call.
 */
final class EntityHandler implements InvocationHandler {

	private final H2ActiveObjects ao;
	final EntityInfo info;
	final int id;
	private final Map<String, Object> values;
	private final Map<String, Object> pending = new LinkedHashMap<>();

	EntityHandler(H2ActiveObjects ao, EntityInfo info, int id, Map<String, Object> values) {
		this.ao = ao;
		this.info = info;
		this.id = id;
		this.values = new HashMap<>(values);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		int argc = args == null ? 0 : args.length;
		if (argc == 0) {
			switch (name) {
			case "getID":
				return id;
			case "save":
				save();
				return null;
			case "hashCode":
				return info.table.hashCode() * 31 + id;
			case "toString":
				return info.type.getSimpleName() + " {ID = " + id + "}";
			default:
				break;
			}
		}
		if (argc == 1 && name.equals("equals") && method.getParameterTypes()[0] == Object.class) {
			Object other = args[0];
			if (other == null || !Proxy.isProxyClass(other.getClass())) {
				return false;
			}
			InvocationHandler h = Proxy.getInvocationHandler(other);
			return h instanceof EntityHandler && ((EntityHandler) h).info.table.equals(info.table)
					&& ((EntityHandler) h).id == id;
		}
		EntityInfo.Column getter = info.getters.get(method);
		if (getter != null) {
			Object raw;
			synchronized (this) {
				raw = pending.containsKey(getter.name) ? pending.get(getter.name) : values.get(getter.name);
			}
			return ao.fromDb(raw, getter.javaType);
		}
		EntityInfo.Column setter = info.setters.get(method);
		if (setter != null) {
			Object raw = ao.toDb(args[0]);
			synchronized (this) {
				pending.put(setter.name, raw);
			}
			return null;
		}
		Class<?> childType = info.oneToMany.get(method);
		if (childType != null) {
			return ao.findChildren(childType, info.type, id);
		}
		throw new UnsupportedOperationException("Not supported by the ActiveObjects stand-in: " + method);
	}

	private void save() {
		Map<String, Object> changes;
		synchronized (this) {
			if (pending.isEmpty()) {
				return;
			}
			changes = new LinkedHashMap<>(pending);
		}
		ao.update(info, id, changes);
		synchronized (this) {
			values.putAll(changes);
			for (Map.Entry<String, Object> e : changes.entrySet()) {
				// keep values set again while the update ran
				if (pending.containsKey(e.getKey()) && java.util.Objects.equals(pending.get(e.getKey()), e.getValue())) {
					pending.remove(e.getKey());
				}
			}
		}
	}
}

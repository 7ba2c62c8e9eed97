// Stand-in for the print engine's execution context with its service registry.
package kd.bos.print.core;

import java.util.ArrayList;
import java.util.List;

public class ExecuteContext {
	private static final ThreadLocal<ExecuteContext> CURRENT = ThreadLocal.withInitial(ExecuteContext::new);

	private final ServiceProxy serviceProxy = new ServiceProxy();

	public static ExecuteContext get() {
		return CURRENT.get();
	}

	public ServiceProxy getServiceProxy() {
		return serviceProxy;
	}

	public static class ServiceProxy {
		private final List<Object> services = new ArrayList<>();

		/** Replaces an earlier registration of the same class. */
		public void register(Object service) {
			services.removeIf(s -> s.getClass() == service.getClass());
			services.add(0, service);
		}

		public <T> T getService(Class<T> type) {
			for (Object s : services) {
				if (type.isInstance(s)) {
					return type.cast(s);
				}
			}
			return null;
		}
	}
}

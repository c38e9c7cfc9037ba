/*
 * A static holder of one Spring context that is set once and then read by the lookup methods. The
 * field is volatile, so a context set on one thread is seen by the others.
 */
package se.tortevio.bootloader;

import org.springframework.context.ApplicationContext;

/**
 * Holds the Spring context that Server.main creates, so that code not managed by Spring can
 * look up beans.
 */
public final class PricerApplicationContextHolder {

	private static volatile ApplicationContext context;

	private PricerApplicationContextHolder() {
	}

	public static void setContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static ApplicationContext getContext() {
		return context;
	}

	public static <T> T getBean(Class<T> type) {
		// Throws NullPointerException if called before setContext.
		return context.getBean(type);
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}
}

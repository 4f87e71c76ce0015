package net.orange_box.storebox.handlers;

import java.lang.reflect.Method;

/**
 * Handles invocation of some method annotated with one of the @StoreBox annotations from the
 * corresponding @StoreBox interface
 */
public interface MethodHandler {

	/**
	 * Called with the invoked interface method, its name and arguments; the returned value becomes
	 * the result of that call.
	 */
	Object handleInvocation(String methodName, Object proxy, Method m, Object... args)
			throws Throwable;
}

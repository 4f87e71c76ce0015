package net.velvotix.storebox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import net.velvotix.storebox.annotations.method.DefaultValue;
import net.velvotix.storebox.annotations.method.KeyByString;
import net.velvotix.storebox.annotations.option.SaveOption;
import net.velvotix.storebox.enums.SaveMode;
import net.velvotix.storebox.handlers.MethodHandler;

import java.lang.reflect.Proxy;

/**
 * Creates an implementation of a @StoreBox interface over the default SharedPreferences: a method
 * without arguments reads its @KeyByString key (default from the @DefaultValue bool resource), a
 * method with one argument writes it, saved as its @SaveOption says (APPLY if none)
 */
public final class StoreBox {

	private StoreBox() {
	}

	public static <T> T create(Context context, final Class<T> type) {
		Context app = context.getApplicationContext();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		final Resources res = app.getResources();
		final MethodHandler getter = (name, proxy, m, args) -> {
			DefaultValue value = m.getAnnotation(DefaultValue.class);
			return prefs.getBoolean(m.getAnnotation(KeyByString.class).value(),
					value != null && res.getBoolean(value.value()));
		};
		final MethodHandler setter = (name, proxy, m, args) -> {
			SharedPreferences.Editor editor = prefs.edit()
					.putBoolean(m.getAnnotation(KeyByString.class).value(), (Boolean) args[0]);
			SaveOption option = m.isAnnotationPresent(SaveOption.class)
					? m.getAnnotation(SaveOption.class) : type.getAnnotation(SaveOption.class);
			if (option != null && option.value() == SaveMode.COMMIT) {
				editor.commit();
			} else {
				editor.apply();
			}
			return null;
		};
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
				(proxy, m, args) -> {
					if (m.getDeclaringClass() == Object.class) {
						switch (m.getName()) {
							case "equals":
								return proxy == args[0];
							case "hashCode":
								return System.identityHashCode(proxy);
							default:
								return type.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
						}
					}
					return (args == null ? getter : setter).handleInvocation(m.getName(), proxy, m, args);
				}));
	}
}

/*
 * Runs after every test to return process-wide state to a fresh start: the driver's permission
 * answer, the EventBus default instance and the image loader. It then walks the class files under
 * the listed package folders and empties the static fields of each class in place, or sets them
 * back to null, zero or false.
 */
package us.talvotix;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Base of the app's tests. Robolectric gives each test a new Application but keeps the classes,
 * so after each test the static state of the app, its stand-ins and the event bus is emptied, as
 * a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final String[] PACKAGES = {"us/talvotix", "com/activeandroid", "com/facebook", "com/google"};

    @After
    public void resetApp() throws Exception {
        AppDriver.grantPermissions = true;
        Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // Nulling the cached default makes the next EventBus.getDefault build a new bus with none
        // of the old subscribers.
        bus.set(null, null);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        for (String root : new String[]{"target/classes/"}) {
            for (String pkg : PACKAGES) {
                reset(new File(root + pkg), root.length());
            }
        }
    }

    private void reset(File file, int rootLength) throws Exception {
        File[] files = file.listFiles();
        if (files == null) {
            String path = file.getPath();
            // R and BuildConfig classes are skipped, since their statics hold resource ids and
            // constants the next test still needs.
            if (path.endsWith(".class") && !path.contains("/R$") && !path.endsWith("/R.class") && !path.endsWith("BuildConfig.class")) {
                // The path minus the root and the 6 characters of ".class" gives the class name;
                // the class is loaded here without being initialised.
                reset(Class.forName(path.substring(rootLength, path.length() - 6).replace('/', '.'), false, getClass().getClassLoader()));
            }
            return;
        }
        for (File child : files) {
            reset(child, rootLength);
        }
    }

    private static void reset(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int m = field.getModifiers();
            // Enum constants are fields of the enum's own type, so they are kept and the enum
            // stays usable.
            if (!Modifier.isStatic(m) || field.isSynthetic() || type.isEnum() && field.getType() == type) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            if (value != null && value.getClass().isArray()) {
                // A new array of the same length holds only nulls or zeros; copying it over clears
                // the existing array in place, which works even for final fields.
                Object empty = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
                System.arraycopy(empty, 0, value, 0, Array.getLength(value));
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (!Modifier.isFinal(m) && !field.getType().isPrimitive() && !field.getType().getName().startsWith("java.")) {
                // Non-final references outside java.* go back to null, while Strings and other
                // java.* values keep theirs, as do final fields that are not arrays, collections
                // or maps.
                field.set(null, null);
            } else if (!Modifier.isFinal(m) && field.getType().isPrimitive()) {
                field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == long.class ? (Object) 0L
                        : field.getType() == int.class ? (Object) 0 : field.getType() == double.class ? (Object) 0.0
                        : field.getType() == float.class ? (Object) 0f : null);
            }
        }
    }
}

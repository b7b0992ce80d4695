/*
 * Static helpers that look up classes, methods and fields by name at run time, so code can call
 * into a library only when its classes load. Apart from isClassExists, each one passes lookup and
 * call exceptions on to the caller.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers for optional SDKs that may be missing from the app.
 */
public final class MRGSReflection {

    private MRGSReflection() {
    }

    /**
     * Catches Throwable rather than only ClassNotFoundException, so linkage or initialiser errors
     * from Class.forName also count as absent.
     */
    public static boolean isClassExists(@NonNull String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Nullable
    public static Object invokeStaticMethodWithResult(@NonNull String className, @NonNull String method)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // An empty parameter-type array selects the no-argument overload.
        return invokeStaticMethodWithResult(className, method, new Class<?>[0]);
    }

    @Nullable
    public static Object invokeStaticMethodWithResult(@NonNull String className, @NonNull String method,
                                                      @NonNull Class<?>[] paramTypes, Object... args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethod finds public methods only, inherited ones included; a null target makes invoke
        // a static call.
        Method m = Class.forName(className).getMethod(method, paramTypes);
        return m.invoke(null, args);
    }

    @Nullable
    public static Object invokeDynamicMethod(@NonNull Object target, @NonNull String method)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Looks up a public no-argument method on the runtime class of target, not on a declared
        // type.
        Method m = target.getClass().getMethod(method);
        return m.invoke(target);
    }

    @Nullable
    public static Object getStaticField(@NonNull String className, @NonNull String field)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        // getField sees public fields only, and get with null reads a static value.
        Field f = Class.forName(className).getField(field);
        return f.get(null);
    }
}

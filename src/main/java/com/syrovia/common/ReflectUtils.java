/*
 * Reflection helpers that swallow every Throwable. A missing, inaccessible or throwing method
 * looks the same as a method that returned null or is void.
 */
package com.syrovia.common;

import java.lang.reflect.Method;

/**
 * Reflective method calls that return null instead of throwing.
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    public static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            // Class.getMethod finds public methods only, inherited ones included.
            return type.getMethod(name, parameterTypes);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (Throwable e) {
            return null;
        }
    }
}

/*
 * Invokes a method reflectively from a string descriptor passed as the last argument.
 * dispatchVirtualMethod splits the descriptor on '|', resolves the owner class and the parameter
 * types through typeOf, then calls the public method on target with the other arguments. typeOf
 * handles primitive names and "[]" suffixes itself, because Class.forName resolves neither form by
 * these names.
 */
package com.lantalio.asm.dispatcher;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Routes a call by its descriptor "owner|method|[param types]|return type|flag", the descriptor
 * being the last argument. Flag 0 invokes the method; any other flag only marks a method's entry.
 */
public class QASMDispatcher {

    private static final Class<?>[] PRIMITIVES = {boolean.class, byte.class, char.class,
            short.class, int.class, long.class, float.class, double.class};

    public static Object dispatchVirtualMethod(Object target, Object... args) {
        String[] descriptor = ((String) args[args.length - 1]).split("\\|");
        // Any flag other than "0" returns null before any class or method is looked up.
        if (!"0".equals(descriptor[4])) {
            return null;
        }
        // Strips the brackets: "[int, java.lang.String]" becomes "int, java.lang.String", which
        // splits on ", " into two names; "[]" gives no names and a no-argument lookup.
        String params = descriptor[2].substring(1, descriptor[2].length() - 1);
        String[] names = params.isEmpty() ? new String[0] : params.split(", ");
        try {
            Class<?>[] types = new Class<?>[names.length];
            for (int i = 0; i < names.length; i++) {
                types[i] = typeOf(names[i]);
            }
            // getMethod finds only public methods, inherited ones included; the descriptor itself
            // is dropped from the arguments passed on.
            return Class.forName(descriptor[0]).getMethod(descriptor[1], types)
                    .invoke(target, Arrays.copyOf(args, args.length - 1));
        } catch (InvocationTargetException e) {
            // Unwraps what the invoked method threw, so callers see the original RuntimeException
            // or Error; a checked cause is wrapped once.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Class<?> typeOf(String name) throws ClassNotFoundException {
        // Peels one "[]" per call: "int[][]" resolves int, then int[], then int[][], through
        // zero-length array instances.
        if (name.endsWith("[]")) {
            return Array.newInstance(typeOf(name.substring(0, name.length() - 2)), 0).getClass();
        }
        for (Class<?> primitive : PRIMITIVES) {
            if (primitive.getName().equals(name)) {
                return primitive;
            }
        }
        return Class.forName(name);
    }
}

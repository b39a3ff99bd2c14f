/*
 * Replacement for Duktape Android (com.squareup.duktape:duktape-android), a native JavaScript
 * engine built for Android only. This one hands the scripts on to Mozilla Rhino
 * (org.mozilla:rhino) and offers only the members the app calls: create, evaluate, set, close.
 */
package com.squareup.duktape;

import java.io.Closeable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public final class Duktape implements Closeable {
    /** The global scope; it keeps the variables of one evaluate for the next. Null once closed. */
    private ScriptableObject scope;

    private Duktape() {
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    /** A new engine with an empty global scope. */
    public static Duktape create() {
        return new Duktape();
    }

    /**
     * Runs the script in this engine's global scope and returns the value of its last statement:
     * a String, a Double, a Boolean, null (for null and undefined), or an object's string form.
     * A script error is thrown as a RuntimeException.
     */
    public synchronized Object evaluate(String script) {
        ScriptableObject global = openScope();
        Context cx = enter();
        try {
            return toJava(cx.evaluateString(global, script, "?", 1, null));
        } finally {
            Context.exit();
        }
    }

    /**
     * Binds object to the global name. Scripts see the methods of the interface type only;
     * strings, numbers and booleans cross over as JavaScript values.
     */
    public synchronized <T> void set(String name, Class<T> type, T object) {
        if (!type.isInterface()) {
            throw new UnsupportedOperationException("Only interfaces can be bound. Received: " + type);
        }
        ScriptableObject global = openScope();
        InvocationHandler handler = (proxy, method, args) -> {
            try {
                return method.invoke(object, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        Object bound = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
        Context cx = enter();
        try {
            ScriptableObject.putProperty(global, name, new NativeJavaObject(global, bound, type));
        } finally {
            Context.exit();
        }
    }

    /** Releases the engine; it can't be used after this. Closing twice does nothing. */
    @Override
    public synchronized void close() {
        scope = null;
    }

    private ScriptableObject openScope() {
        if (scope == null) {
            throw new NullPointerException("Null Duktape context - did you close your Duktape?");
        }
        return scope;
    }

    private static Context enter() {
        Context cx = Context.enter();
        // Interpreted: no bytecode generation, and each script runs once anyway.
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        // Java strings, numbers and booleans returned by bound objects become JS values.
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }

    private static Object toJava(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return value;
        }
        return Context.toString(value);
    }
}

package com.dalvinia.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.regexp.RegExpImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named JavaScript program, kept as its text and run with Rhino. The program
 * defines functions that the load tester calls.
 */
public class Script implements Serializable
{
    private static final long serialVersionUID = -3185011764309917442L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - Script
     * </p>
     * 
     * @param name the name of the script.
     * @param text the JavaScript program.
     */
    public Script(String name, String text)
    {
        if (text == null) throw new NullPointerException("text");
        _name = name;
        _text = text;
    }

    /**
     * Compiles the given program without running it.
     * 
     * @param text the JavaScript program.
     * @return the compile error, or null if the program compiles.
     */
    public static String getCompileError(String text)
    {
        Context cx = enter();
        try
        {
            cx.compileString(text, "script", 1, null);
            return null;
        }
        catch (RhinoException ex)
        {
            return ex.getMessage();
        }
        finally
        {
            Context.exit();
        }
    }

    /**
     * Returns true if the program defines a function of the given name.
     * 
     * @param function the name of the function.
     */
    public boolean hasFunction(String function)
    {
        Context cx = enter();
        try
        {
            return ScriptableObject.getProperty(run(cx), function) instanceof Function;
        }
        catch (RhinoException ex)
        {
            return false;
        }
        finally
        {
            Context.exit();
        }
    }

    /**
     * Runs the program and calls one of its functions.
     * 
     * @param function the name of the function.
     * @param args the arguments, Java objects.
     * @return the result, converted to Java: null for null or undefined, a
     *         {@link Map} or {@link List} for objects and arrays,
     *         otherwise its text.
     * @throws ScriptException if the program fails or lacks the function.
     */
    protected Object call(String function, Object... args) throws ScriptException
    {
        Context cx = enter();
        try
        {
            Scriptable scope = run(cx);
            Object candidate = ScriptableObject.getProperty(scope, function);
            if (!(candidate instanceof Function))
                throw new ScriptException("script " + _name + " defines no function " + function);
            Object[] js_args = new Object[args.length];
            for (int idx = 0; idx < args.length; idx++)
            {
                js_args[idx] = Context.javaToJS(args[idx], scope);
            }
            return toJava(((Function)candidate).call(cx, scope, scope, js_args));
        }
        catch (RhinoException ex)
        {
            throw new ScriptException("script " + _name + " failed: " + ex.getMessage(), ex);
        }
        finally
        {
            Context.exit();
        }
    }

    private Scriptable run(Context cx)
    {
        Scriptable scope = cx.initStandardObjects();
        cx.evaluateString(scope, _text, _name == null ? "script" : _name, 1, null);
        return scope;
    }

    /**
     * Enters a context with regular expressions: Rhino looks for its regular
     * expression engine through the thread's context class loader, which in
     * the workbench is not the bundle's and finds none.
     */
    private static Context enter()
    {
        Context cx = Context.enter();
        cx.setInterpretedMode(true);
        if (ScriptRuntime.getRegExpProxy(cx) == null) ScriptRuntime.setRegExpProxy(cx, new RegExpImpl());
        return cx;
    }

    private static Object toJava(Object value)
    {
        if (value == null || value instanceof Undefined) return null;
        if (value instanceof Wrapper) return ((Wrapper)value).unwrap();
        if (value instanceof NativeArray)
        {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (NativeArray)value)
            {
                list.add(toJava(item));
            }
            return list;
        }
        if (value instanceof Scriptable && !(value instanceof Function))
        {
            Scriptable object = (Scriptable)value;
            if (!"Object".equals(object.getClassName())) return Context.toString(value);
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Object id : object.getIds())
            {
                String key = String.valueOf(id);
                map.put(key, toJava(ScriptableObject.getProperty(object, key)));
            }
            return map;
        }
        return Context.toString(value);
    }

    @Override
    public String toString()
    {
        return _name;
    }

    private final String _name;
    private final String _text;
}

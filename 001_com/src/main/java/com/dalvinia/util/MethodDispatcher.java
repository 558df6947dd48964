package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes each call of a listener interface on to a set of targets. The
 * implementation ({@link #getImplementation(MethodDispatcher)}) implements the
 * interface: calling one of its methods calls that method of every target, in
 * the order they were added. A target that throws is logged and does not keep
 * the call from the others.
 * <p/>
 * Targets may remove themselves while being called, but they are to be added,
 * removed and called from one thread: see {@link ConcurrentMethodDispatcher}
 * for targets of many threads.
 */
public class MethodDispatcher
{
	public MethodDispatcher(Class<?> type)
	{
		this(type, new ArrayList<>());
	}

	protected MethodDispatcher(Class<?> type, List<Object> targets)
	{
		_type = type;
		_targets = targets;
		_implementation = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this::dispatch);
	}

	/**
	 * @return the object implementing the dispatcher's interface: its calls go to
	 * all the targets.
	 */
	public static Object getImplementation(MethodDispatcher dispatcher)
	{
		return dispatcher._implementation;
	}

	public void addTarget(Object target)
	{
		if (!_type.isInstance(target))
			throw new IllegalArgumentException("MethodDispatcher.addTarget() - " + target + " does not implement " + _type.getName());
		_targets.add(target);
	}

	public void removeTarget(Object target)
	{
		_targets.remove(target);
	}

	/**
	 * Turns the passing on of calls on or off: while off, calls of the implementation
	 * reach no target.
	 */
	public void setDispatchingEnabled(boolean enabled)
	{
		_dispatching_enabled = enabled;
	}

	private Object dispatch(Object proxy, Method method, Object[] args)
	{
		if (method.getDeclaringClass() == Object.class)
			return dispatchObjectMethod(proxy, method, args);
		if (!_dispatching_enabled)
			return method.getReturnType().isPrimitive() ? defaultValue(method.getReturnType()) : null;

		Object result = null;
		for (Object target : _targets.toArray())
		{
			try
			{
				result = method.invoke(target, args);
			}
			catch (InvocationTargetException e)
			{
				Debug.log.out("MethodDispatcher.dispatch() - " + _type.getSimpleName() + "." + method.getName() + "() failed in " + target, e.getCause());
			}
			catch (IllegalAccessException e)
			{
				Debug.log.out("MethodDispatcher.dispatch() - unable to call " + _type.getSimpleName() + "." + method.getName() + "() of " + target, e);
			}
		}
		if (result == null && method.getReturnType().isPrimitive())
			return defaultValue(method.getReturnType());
		return result;
	}

	/**
	 * The implementation is an object of its own: it is equal only to itself.
	 */
	private Object dispatchObjectMethod(Object proxy, Method method, Object[] args)
	{
		switch (method.getName())
		{
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return "MethodDispatcher[" + _type.getName() + ", " + _targets.size() + " targets]";
		}
	}

	private static Object defaultValue(Class<?> type)
	{
		if (type == void.class)
			return null;
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == char.class)
			return Character.valueOf((char) 0);
		if (type == byte.class)
			return Byte.valueOf((byte) 0);
		if (type == short.class)
			return Short.valueOf((short) 0);
		if (type == int.class)
			return Integer.valueOf(0);
		if (type == long.class)
			return Long.valueOf(0L);
		if (type == float.class)
			return Float.valueOf(0f);
		return Double.valueOf(0d);
	}

	private final Class<?> _type;
	private final List<Object> _targets;
	private final Object _implementation;
	private volatile boolean _dispatching_enabled = true;
}

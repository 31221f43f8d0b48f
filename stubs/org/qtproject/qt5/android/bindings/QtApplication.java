/*
 * Stand-in for Qt for Android's QtApplication binding, part of the Qt runtime, which can't be had
 * here: it keeps the Qt context delegate's methods by name and invokes them on the delegate.
 */
package org.qtproject.qt5.android.bindings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class QtApplication
{
    public static Object m_delegateObject = null;
    public static HashMap<String, ArrayList<Method>> m_delegateMethods = new HashMap<>();

    public static void setQtContextDelegate(Object delegate)
    {
        m_delegateObject = delegate;
        m_delegateMethods.clear();
        for (Method method : delegate.getClass().getMethods())
            m_delegateMethods.computeIfAbsent(method.getName(), name -> new ArrayList<>()).add(method);
    }

    public static Object invokeDelegateMethod(Method method, Object... args)
    {
        try {
            return method.invoke(m_delegateObject, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}

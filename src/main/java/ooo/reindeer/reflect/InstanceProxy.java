/*
 * Wraps an existing object in a javassist subclass proxy that forwards every method call to that
 * object, optionally surrounded by registered before/after hooks. instance builds the proxy and
 * attaches a ProxyHandler holding the original; registeProxyMethodHandler stores hooks in that
 * handler; unProxy gets the original back. Each intercepted call looks up its hook, runs before,
 * calls the original by reflection, then lets after replace the result. Exceptions thrown by hooks
 * are printed and swallowed, while exceptions from the original reach the caller.
 */
package ooo.reindeer.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

public class InstanceProxy {

    /**
     * The entity's class needs a no-argument constructor, because the proxy class extends it and
     * is built through it; any failure is rethrown as RuntimeException.
     */
    public static <T> T instance(T entity) {
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setSuperclass(entity.getClass());
        Class proxyClass = proxyFactory.createClass();
        ProxyObject proxy = null;
        try {
            proxy = (ProxyObject) proxyClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        proxy.setHandler(new ProxyHandler<>(proxy, entity));
        return (T) proxy;
    }

    /**
     * A value that is not a proxy is returned unchanged.
     */
    public static <T> T unProxy(T entity) {
        if (entity instanceof ProxyObject) {
            return ((ProxyHandler<T>) ((ProxyObject) entity).getHandler())
                    .getSrcEntity();
        }
        return entity;
    }

    /**
     * Targets the no-argument overload of methodName.
     */
    public static <T> void registeProxyMethodHandler(T entity, String methodName,
                                                     ProxyMethodHandler<T> proxyMethodHandler) {
        registeProxyMethodHandler(entity, methodName, new Class[0], proxyMethodHandler);
    }

    public static <T> void registeProxyMethodHandler(T entity, String methodName,
                                                     Class[] paramTypes,
                                                     ProxyMethodHandler<T> proxyMethodHandler) {
        // On a value not made by instance, this does nothing. A null paramTypes becomes an empty
        // array, so it builds the key "name:[]" that a no-argument method looks up.
        if (entity instanceof ProxyObject) {
            if (paramTypes == null) {
                paramTypes = new Class[0];
            }
            ((ProxyHandler<T>) ((ProxyObject) entity).getHandler())
                    .registeProxyMethodHandler(methodName, paramTypes, proxyMethodHandler);
        }
    }

    public static class ProxyHandler<T> implements MethodHandler {
        ConcurrentHashMap<String, ProxyMethodHandler> proxyMethodHandlerConcurrentHashMap = new ConcurrentHashMap<>();

        // Handlers are keyed by method name plus parameter types, matching the lookup in invoke
        public void registeProxyMethodHandler(String methodName, Class[] paramTypes,
                                              ProxyMethodHandler<T> proxyMethodHandler) {
            // For setName(String) the key is "setName:[class java.lang.String]".
            String key = methodName + ":" + Arrays.toString(paramTypes);
            proxyMethodHandlerConcurrentHashMap.put(key, proxyMethodHandler);
        }

        T srcEntity;
        ProxyObject proxyObject;

        T getSrcEntity() {
            return srcEntity;
        }

        ProxyHandler(ProxyObject proxyObject, T srcEntity) {
            this.srcEntity = srcEntity;
            this.proxyObject = proxyObject;
        }

        @Override
        public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            String key = thisMethod.getName() + ":" + Arrays.toString(thisMethod.getParameterTypes());
            ProxyMethodHandler proxyMethodHandler = proxyMethodHandlerConcurrentHashMap.get(key);
            if (proxyMethodHandler == null) {
                // With no hook registered, the call goes straight to the original.
                return invokeSrcEntity(thisMethod, args);
            }
            try {
                // self is the proxy, not the original, so hooks receive the proxy as their first
                // argument.
                proxyMethodHandler.before(self, thisMethod, args);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Object ret = invokeSrcEntity(thisMethod, args);

            try {
                // Whatever after returns, including null, becomes the caller's result; if after
                // throws, the original result is kept.
                ret = proxyMethodHandler.after(self, thisMethod, ret, args);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        // The entity's own exception reaches the caller, not the reflection wrapper
        private Object invokeSrcEntity(Method thisMethod, Object[] args) throws Throwable {
            try {
                return thisMethod.invoke(srcEntity, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

}

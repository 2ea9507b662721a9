/*
 * Wraps an Example in a proxy and prints greet twice: once with no hook, and once after an
 * after-hook is registered on the greet(String) overload so that this hook receives the second
 * call's result.
 */
package ooo.reindeer.reflect;

import java.lang.reflect.Method;

public class Example {

    public String greet(String name) {
        return "Hello, " + name;
    }

    public static void main(String[] args) {
        Example proxy = InstanceProxy.instance(new Example());
        System.out.println(proxy.greet("world"));
        // The Class array picks the one-String-argument greet.
        InstanceProxy.registeProxyMethodHandler(proxy, "greet", new Class[]{String.class},
                new ProxyMethodHandler<Example>() {
                    @Override
                    public Object after(Example srcObject, Method thisMethod, Object returnObject, Object[] args) {
                        return returnObject + " (hooked)";
                    }
                });
        System.out.println(proxy.greet("world"));
    }
}

/*
 * Tests InstanceProxy through a small Box class. Calls on the proxy run on the wrapped entity, so
 * state changes show up on the entity. unProxy returns the entity. Handlers registered by method
 * name, optionally narrowed by parameter types, run before and after the call and can rewrite
 * arguments and results. Exceptions thrown inside hooks do not stop the call.
 */
package ooo.reindeer.reflect;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InstanceProxyTest {

    public static class Box {
        int count;

        public int next() {
            return ++count;
        }

        public String say() {
            return "plain";
        }

        public String say(String who) {
            return "hi " + who;
        }

        public void broken() throws IOException {
            throw new IOException("broken");
        }
    }

    private final Box entity = new Box();
    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets a fresh entity,
     * proxy and set of hooks.
     */
    private final Box proxy = InstanceProxy.instance(entity);

    @Test
    public void instanceRunsCallsOnTheEntity() {
        assertTrue(proxy instanceof Box);
        assertEquals(1, proxy.next());
        assertEquals(1, entity.count);
        // Reading the field directly bypasses the proxy, so the proxy's own copy stays 0 while the
        // entity's count reaches 1.
        assertEquals(0, proxy.count);
        // The checked IOException from the entity reaches the caller as itself, not wrapped in
        // another exception.
        assertThrows(IOException.class, proxy::broken);
    }

    @Test
    public void unProxyGivesTheEntityBackAndLeavesOthersAsTheyAre() {
        assertSame(entity, InstanceProxy.unProxy(proxy));
        assertSame(entity, InstanceProxy.unProxy(entity));
    }

    @Test
    public void hookRunsBeforeTheCallAndAfterGivesTheResult() {
        final List<String> seen = new ArrayList<>();
        // With no parameter types given, this hook covers the no-argument say() called below.
        InstanceProxy.registeProxyMethodHandler(proxy, "say", new ProxyMethodHandler<Box>() {
            @Override
            public void before(Box srcObject, Method thisMethod, Object[] args) {
                seen.add("before");
            }

            @Override
            public Object after(Box srcObject, Method thisMethod, Object returnObject, Object[] args) {
                seen.add("after " + returnObject);
                return "hooked";
            }
        });
        assertEquals("hooked", proxy.say());
        // before runs first, and after receives the real result "plain". The value after returns
        // replaces that result.
        assertEquals(Arrays.asList("before", "after plain"), seen);
    }

    @Test
    public void hookByParamTypesTouchesOnlyThatOverload() {
        InstanceProxy.registeProxyMethodHandler(proxy, "say", new Class[]{String.class}, new ProxyMethodHandler<Box>() {
            @Override
            public void before(Box srcObject, Method thisMethod, Object[] args) {
                // Writing into args changes what the entity receives, so "Al" becomes "Bob".
                args[0] = "Bob";
            }
        });
        assertEquals("hi Bob", proxy.say("Al"));
        assertEquals("plain", proxy.say());

        // Null parameter types select the no-argument overload. The say(String) hook stays in
        // place, as the next two lines check.
        InstanceProxy.registeProxyMethodHandler(proxy, "say", null, new ProxyMethodHandler<Box>() {
            @Override
            public Object after(Box srcObject, Method thisMethod, Object returnObject, Object[] args) {
                return "none";
            }
        });
        assertEquals("none", proxy.say());
        assertEquals("hi Bob", proxy.say("Al"));
    }

    @Test
    public void defaultHandlerChangesNothingAndThrowingHooksLetTheCallGoOn() {
        // A bare handler passes calls through unchanged: count goes from 0 to 1.
        InstanceProxy.registeProxyMethodHandler(proxy, "next", new ProxyMethodHandler<Box>());
        assertEquals(1, proxy.next());
        InstanceProxy.registeProxyMethodHandler(proxy, "broken", new ProxyMethodHandler<Box>());
        assertThrows(IOException.class, proxy::broken);

        InstanceProxy.registeProxyMethodHandler(proxy, "next", new ProxyMethodHandler<Box>() {
            @Override
            public void before(Box srcObject, Method thisMethod, Object[] args) {
                throw new IllegalStateException("before fails");
            }

            @Override
            public Object after(Box srcObject, Method thisMethod, Object returnObject, Object[] args) {
                throw new IllegalStateException("after fails");
            }
        });
        // Both hooks throw, yet the call still runs (count 1 to 2), and the real result 2 is
        // returned.
        assertEquals(2, proxy.next());
        assertEquals(2, entity.count);
    }

    @Test
    public void registeringOnAPlainObjectDoesNothing() {
        // The entity is not a proxy, so this registration has no effect on its calls.
        InstanceProxy.registeProxyMethodHandler(entity, "say", new ProxyMethodHandler<Box>());
        assertEquals("plain", entity.say());
    }
}

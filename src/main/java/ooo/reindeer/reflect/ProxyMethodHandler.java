/*
 * Base hook class that does nothing before a call and passes the result through unchanged after
 * it.
 */
package ooo.reindeer.reflect;

import java.lang.reflect.Method;

public class ProxyMethodHandler<T> {
    public void before(T srcObject, Method thisMethod, Object[] args) {

    }

    public Object after(T srcObject, Method thisMethod, Object returnObject, Object[] args){
        return returnObject;
    }
}

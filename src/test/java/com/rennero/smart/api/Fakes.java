package com.rennero.smart.api;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** Servlet API objects for the calls a test makes without a container: answers by method name, calls recorded. */
public final class Fakes {

    public final Map<String, Object> answers = new HashMap<String, Object>();
    public final Map<String, Object[]> calls = new HashMap<String, Object[]>();

    public <T> T as(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.put(method.getName(), args);
            Object answer = answers.get(method.getName());
            if (answer == null && method.getReturnType() == boolean.class) {
                return false;
            }
            return answer;
        }));
    }
}

/*
 * Process-wide registry that maps a service interface to its implementation. Callers register an
 * implementation under a Class key and look it up with the same key.
 */
package com.tencent.klevin.base.router;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the SDK's services by their interface.
 */
public class ServiceRouter {
    private static final ServiceRouter instance = new ServiceRouter();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static ServiceRouter getInstance() {
        return instance;
    }

    public <T> void register(Class<T> type, T service) {
        // Registering again under the same type replaces the earlier service. ConcurrentHashMap
        // rejects a null service with NullPointerException.
        services.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Returns null when nothing is registered for the type; callers such as AdWebViewFactory
        // check for that.
        return (T) services.get(type);
    }
}

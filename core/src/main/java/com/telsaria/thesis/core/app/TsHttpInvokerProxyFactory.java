package com.telsaria.thesis.core.app;

/**
 * Builds HTTP invoker client proxies for remote services.
 */
public interface TsHttpInvokerProxyFactory {
    String NAME = "ts_HttpInvokerProxyFactory";

    /**
     * Creates a {@link org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean} and set a specific request executor for its invoker ({@link org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor}).
     */
    <T> T getProxy(String serviceUrl, Class<T> serviceInterface);
}

package com.telsaria.thesis.core.app;

import org.springframework.remoting.httpinvoker.AbstractHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;
import org.springframework.util.ClassUtils;

public class TsHttpInvokerProxyFactoryImpl implements TsHttpInvokerProxyFactory {

    /**
     * -1 is kept until a setter is called, and every executor created afterwards receives the
     * current value unless it is negative, in which case the executor keeps its own default.
     */
    private int connectionTimeout = -1;
    private int readTimeout = -1;

    @Override
    public <T> T getProxy(String serviceUrl, Class<T> serviceInterface) {
        HttpInvokerProxyFactoryBean httpInvokerProxyFactoryBean = new HttpInvokerProxyFactoryBean();
        httpInvokerProxyFactoryBean.setServiceInterface(serviceInterface);
        httpInvokerProxyFactoryBean.setServiceUrl(serviceUrl);
        httpInvokerProxyFactoryBean.setHttpInvokerRequestExecutor(createRequestExecutor());
        // Must run after the URL, interface and executor are set, since it builds the proxy from
        // them. Without it getObject has no proxy to return.
        httpInvokerProxyFactoryBean.afterPropertiesSet();

        return (T) httpInvokerProxyFactoryBean.getObject();
    }

    /**
     * A new executor is created per proxy, so timeout changes apply only to proxies created
     * afterwards.
     */
    protected AbstractHttpInvokerRequestExecutor createRequestExecutor() {
        SimpleHttpInvokerRequestExecutor requestExecutor = new SimpleHttpInvokerRequestExecutor();
        if (connectionTimeout >= 0) {
            requestExecutor.setConnectTimeout(connectionTimeout);
        }
        if (readTimeout >= 0) {
            requestExecutor.setReadTimeout(readTimeout);
        }
        requestExecutor.setBeanClassLoader(ClassUtils.getDefaultClassLoader());

        return requestExecutor;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Sets the connection timeout applied to the request executor of every proxy created afterwards.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Sets the read timeout applied to the request executor of every proxy created afterwards.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}

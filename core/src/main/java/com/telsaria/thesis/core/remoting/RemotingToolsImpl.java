/*
 * Supplies remoting plumbing: fixed connection credentials read from RemotingConfig, and HTTP
 * invoker proxies for CardRemoteService built by appending a service path to a server base URL.
 */
package com.telsaria.thesis.core.remoting;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.core.app.TsHttpInvokerProxyFactory;
import com.telsaria.thesis.core.config.RemotingConfig;
import com.telsaria.workflow.core.entity.Card;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("ts_RemotingTools")
public class RemotingToolsImpl implements RemotingTools {

    @Inject
    private TsHttpInvokerProxyFactory tsHttpInvokerProxyFactory;

    @Override
    public RemotingTools.Credentials getCredentials(Card card) {
        Configuration configuration = AppBeans.get(Configuration.class);
        RemotingConfig remotingConfig = configuration.getConfig(RemotingConfig.class);

        return new Credentials(
                remotingConfig.getUrl(),
                remotingConfig.getLogin(),
                remotingConfig.getPassword());
    }

    @Override
    public CardRemoteService getCardRemoteService(String serverUrl) {
        return tsHttpInvokerProxyFactory.getProxy(
                getRemoteServiceUrl(serverUrl, "ts_CardRemoteService"),
                CardRemoteService.class);
    }

    @Override
    public String getRemoteServiceUrl(String serverUrl, String serviceName) {
        return serverUrl + "/app-core/remoting/" + serviceName;
    }
}

/*
 * Builds API clients for the external document-exchange service from application properties read
 * once per bean instance. Each call to getLegalDocApi creates a new prototype client bound to the
 * given operator record, wrapping any creation failure in LegalDocException. canProvideApi reports
 * whether the configuration is usable, and tryConnectionToLdiService checks connectivity with the
 * same settings.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.legaldocintegration.ConnectionToLdiServiceResult;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApiRepository;
import com.telsaria.thesis.core.legaldocintegration.LegalDocException;

import java.util.Optional;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@ManagedBean(DiadocApiProvider.NAME)
public class DiadocApiProvider implements LegalDocApiRepository.LegalDocApiProvider {

    public static final String NAME = "ts_DiadocApiProvider";

    @Inject
    protected DiadocTools diadocTools;

    /**
     * Used only when the api_url property is absent, so apiUrl is never null.
     */
    protected static final String DEFAULT_API_URL = "https://diadoc-api.kontur.ru";

    /**
     * Field initializers run when the bean is created, so changing these properties later has no
     * effect until it is recreated.
     */
    protected final String apiClientId = AppContext.getProperty("diadoc.api_client_id");
    protected final String apiUrl = Optional.ofNullable(AppContext.getProperty("diadoc.api_url"))
            .orElse(DEFAULT_API_URL);
    /**
     * Proxy host and port may stay null; they are passed on unchanged.
     */
    protected final String apiProxyHost = AppContext.getProperty("diadoc.api_proxy_host");
    protected final String apiProxyPort = AppContext.getProperty("diadoc.api_proxy_port");

    @Override
    public TsDiadocApi getLegalDocApi(OperatorEdm operatorEdm) {
        try {
            // The argument array order must match the constructor of the prototype bean.
            return (TsDiadocApi) AppBeans.getPrototype("ts_TsDiadocApi",
                    new Object[]{apiClientId, apiUrl,
                            apiProxyHost, apiProxyPort,
                            operatorEdm});
        } catch (Exception e) {
            // Any failure, including a bad cast or construction error, surfaces as
            // LegalDocException.
            throw new LegalDocException(e);
        }
    }

    @Override
    public boolean canProvideApi(OperatorEdm operatorEdm) {
        // The operator record is ignored: the answer depends only on global settings, and because
        // apiUrl has a default, in practice only on the client id being set.
        return StringUtils.isNotBlank(apiClientId) && StringUtils.isNotBlank(apiUrl);
    }

    @Override
    public ConnectionToLdiServiceResult tryConnectionToLdiService(OperatorEdm operatorEdm) {

        return diadocTools.tryConnection(apiClientId, apiUrl, apiProxyHost, apiProxyPort, operatorEdm);
    }
}

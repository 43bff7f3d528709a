/*
 * Finds the LegalDocApi for an EDM operator by asking each registered LegalDocApiProvider bean
 * whether it can serve that operator, and using the first one that accepts.
 */
package com.telsaria.thesis.core.legaldocintegration;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.OperatorEdm;

import javax.annotation.ManagedBean;

@ManagedBean(LegalDocApiRepository.NAME)
public class LegalDocApiRepository {

    public static final String NAME = "ts_LegalDocProvidersRepository";

    public LegalDocApi getLegalDocProviderApi(OperatorEdm operatorEdm) {
        return getLegalDocAPIProvider(operatorEdm).getLegalDocApi(operatorEdm);
    }

    public LegalDocApiProvider getLegalDocAPIProvider(OperatorEdm operatorEdm) {
        // If several providers accept, the first met in the bean map returned by AppBeans wins; if
        // none accepts, a LegalDocException is thrown.
        for (LegalDocApiProvider legalDocApiProvider : AppBeans.getAll(LegalDocApiProvider.class).values()) {
            if (legalDocApiProvider.canProvideApi(operatorEdm)) {
                return legalDocApiProvider;
            }
        }
        throw new LegalDocException("Legal doc provider not found for operator " + operatorEdm);
    }

    /**
     * Contract that provider beans implement so they can be found by the loop above.
     */
    public interface LegalDocApiProvider {
        LegalDocApi getLegalDocApi(OperatorEdm operatorEdm);

        boolean canProvideApi(OperatorEdm operatorEdm);

        ConnectionToLdiServiceResult tryConnectionToLdiService(OperatorEdm operatorEdm);
    }
}

package com.telsaria.thesis.core.legaldocintegration;

import com.telsaria.thesis.core.app.Licensing;
import com.telsaria.thesis.core.entity.OperatorEdm;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class LegalDocIntegrationLicenceTest {

    /**
     * Without a licence key the legal-doc integration flag is off, and the EDM jobs that prepare documents for
     * sending and follow their states stop before they look for an operator, so nothing goes to the operator.
     */
    @Test
    void documentsAreNotPreparedForSendingWhileTheLicenceFlagIsOff() {
        List<String> operatorLookups = new ArrayList<>();
        LegalDocIntegrationWorker worker = new LegalDocIntegrationWorker() {
            @Override
            protected List<OperatorEdm> loadEdmOperators() {
                operatorLookups.add("operators");
                return new ArrayList<>();
            }
        };
        worker.licensingAPI = new Licensing();

        assertFalse(worker.licensingAPI.getLegalDocIntegrationEnabled());
        worker.processDocsPreparation();
        worker.processDocsStates();

        assertEquals(List.of(), operatorLookups);
    }
}

/*
 * Service facade for numbering. Each method forwards its arguments unchanged to NumerationWorker
 * and returns its result: the next number by numerator code, task, document, or numerator with
 * parameters, plus reading, setting and resetting a numerator's sequence and deleting a sequence
 * by domain. The worker holds all numbering logic.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.Task;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("docflow_NumerationService")
public class NumerationServiceBean implements NumerationService {
    @Inject
    private NumerationWorker numerationWorker;

    public String getNextNumber(@Nonnull String numeratorCode) {
        return numerationWorker.getNextNumber(numeratorCode);
    }

    @Override
    public String getNextNumber(Task task) {
        return numerationWorker.getNextNumber(task);
    }

    public String getNextNumber(Doc doc) {
        return numerationWorker.getNextNumber(doc);
    }

    public String getNextNumber(Numerator numerator, Map<String, Object> params) {
        return numerationWorker.getNextNumber(numerator, params);
    }

    /**
     * resetSequence takes an int and setCurrentNumber a long; both go to the worker unchanged.
     */
    public void resetSequence(Numerator numerator, int value) {
        numerationWorker.resetSequence(numerator, value);
    }

    public void setCurrentNumber(Numerator numerator, long currentNumber) {
        numerationWorker.setCurrentNumber(numerator, currentNumber);
    }

    public long getCurrentNumber(Numerator numerator) {
        return numerationWorker.getCurrentNumber(numerator);
    }

    public void deleteSequence(String sequenceDomain) {
        numerationWorker.deleteSequence(sequenceDomain);
    }
}

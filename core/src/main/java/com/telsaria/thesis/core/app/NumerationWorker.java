/*
 * Declares the numbering service: next-number generation from a numerator code, a numerator with
 * optional parameters, a task or a document, plus reading, setting, resetting and deleting the
 * database counter behind a numerator. It is registered under NAME so that other beans can look it
 * up.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.Task;

import java.util.Map;

import javax.annotation.Nonnull;

public interface NumerationWorker {

    String NAME = "docflow_NumerationWorker";

    String getNextNumber(@Nonnull String numeratorCode);

    String getNextNumber(Numerator numerator);

    String getNextNumber(Numerator numerator, Map<String, Object> params);

    String getNextNumber(Task task);

    String getNextNumber(Doc doc);

    void resetSequence(Numerator numerator) throws IllegalStateException;

    void resetSequence(Numerator numerator, int value) throws IllegalArgumentException;

    void setCurrentNumber(Numerator numerator, long currentNumber);

    long getCurrentNumber(Numerator numerator) throws IllegalStateException;

    void deleteSequence(String sequenceDomain);
}

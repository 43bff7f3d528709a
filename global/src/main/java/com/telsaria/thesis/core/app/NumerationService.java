package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.Task;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Generates and manages sequence-based numbers for numerators, tasks and documents.
 */
public interface NumerationService {
    String NAME = "docflow_NumerationService";

    /**
     * @param sequenceName sequence name
     * @return new sequence number
     */
    String getNextNumber(@Nonnull String sequenceName);

    /**
     * @param task to be used to generate numbers for the prefix parts
     * @return new sequence number
     */
    String getNextNumber(Task task);

    /**
     * @param doc to be used to extract the doc property values to generate the numbers for the prefix parts
     * @return new sequence number
     */
    String getNextNumber(Doc doc);


    /**
     * @param numerator numerator
     * @param customParams used to provide prefix parts
     * @return new sequence number
     */
    String getNextNumber(Numerator numerator, Map<String, Object> customParams);

    /**
     * number is an int here, while setCurrentNumber and getCurrentNumber take and return long.
     */
    void resetSequence(Numerator numerator, int number);

    void setCurrentNumber(Numerator numerator, long number);

    long getCurrentNumber(Numerator numerator);

    void deleteSequence(String sequenceName);
}

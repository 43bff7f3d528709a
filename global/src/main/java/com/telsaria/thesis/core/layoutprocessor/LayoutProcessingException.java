/*
 * Unchecked exception for layout failures; the caption doubles as the message. Every throw in
 * DesignElement sets developmentProblem to true.
 */
package com.telsaria.thesis.core.layoutprocessor;

public class LayoutProcessingException extends RuntimeException {

    public boolean developmentProblem;
    public String caption;
    public String description;

    public LayoutProcessingException(String caption) {
        super(caption);
        this.caption = caption;
    }

    public LayoutProcessingException(String caption, boolean developmentProblem) {
        this(caption);
        this.developmentProblem = developmentProblem;
    }

}

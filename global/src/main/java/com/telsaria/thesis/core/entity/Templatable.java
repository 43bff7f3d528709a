package com.telsaria.thesis.core.entity;

import java.util.Locale;

/**
 * Implemented by entities that can serve as templates.
 */
public interface Templatable {

    /**
     * Is this instance template
     */
    boolean isTemplateInstance();

    /**
     * Get name of the template
     */
    String getTemplateName();

    /**
     * Get template prefix
     */
    String getTemplatePrefix(Locale locale);
}

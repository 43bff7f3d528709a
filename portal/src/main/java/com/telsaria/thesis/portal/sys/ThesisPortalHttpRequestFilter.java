package com.telsaria.thesis.portal.sys;

import javax.servlet.Filter;

/**
 * Request filter of the Thesis portal with the bounds of its precedence.
 */
public interface ThesisPortalHttpRequestFilter extends Filter {

    int HIGHEST_THESIS_PRECEDENCE = 20;

    int LOWEST_THESIS_PRECEDENCE = 50;
}

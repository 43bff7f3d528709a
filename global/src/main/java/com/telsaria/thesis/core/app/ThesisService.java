/*
 * Deprecated service interface that defines only its lookup NAME and has no methods.
 */
package com.telsaria.thesis.core.app;

@Deprecated
public interface ThesisService {

    String NAME = "docflow_ThesisService";
}

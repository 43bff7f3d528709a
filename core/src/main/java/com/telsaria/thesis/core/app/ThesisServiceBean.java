/*
 * Registers the ThesisService implementation as a service bean with no methods.
 */
package com.telsaria.thesis.core.app;

import org.springframework.stereotype.Service;

@Service("docflow_ThesisService")
public class ThesisServiceBean implements ThesisService {
}

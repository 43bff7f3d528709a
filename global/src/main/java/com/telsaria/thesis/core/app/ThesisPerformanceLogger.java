/*
 * Empty class with no fields or methods.
 */
package com.telsaria.thesis.core.app;

public class ThesisPerformanceLogger {
}

/* Stand-in for the framework (yarg): the formatter of values without a format of their own, written from the project's callers. */
package com.telsaria.yarg.formatters.impl;

/** Turns a value put into a report into its text when the template gives no format for it. */
public interface DefaultFormatProvider {

    String format(Object o);
}

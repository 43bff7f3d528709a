/* Stand-in for the framework (yarg): a document opened in the office process, written from the project's callers. */
package com.telsaria.yarg.formatters.impl.doc;

/** A document loaded through the office's UNO connection. */
public class OfficeComponent {
}

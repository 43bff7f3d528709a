/* Stand-in for the framework (yarg): a task run in the office process, written from the project's callers. */
package com.telsaria.yarg.formatters.impl.doc.connector;

/** Work done with a document through the office process. */
public interface OfficeTask {

    void processTaskInOpenOffice(OfficeResourceProvider ooResourceProvider) throws Exception;
}

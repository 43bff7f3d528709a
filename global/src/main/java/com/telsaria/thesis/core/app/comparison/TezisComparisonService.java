/*
 * Service contract, registered under NAME, comparing two stored files and returning the result as
 * text.
 */
package com.telsaria.thesis.core.app.comparison;

import com.telsaria.cuba.core.entity.FileDescriptor;

public interface TezisComparisonService {

    String NAME = "ts_TezisComparisonService";

    String compareFiles(FileDescriptor fileDescriptor1, FileDescriptor fileDescriptor2);
}

/*
 * Comparison executor that hands both file descriptors to the injected HTTP client and returns the
 * client's result unchanged.
 */
package com.telsaria.thesis.core.abbyy.comparison;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.abbyy.comparison.http.TezisComparisonHttpClient;

import javax.inject.Inject;

public class HttpTezisComparisonExecutor implements TezisComparisonExecutor {

    @Inject
    private TezisComparisonHttpClient client;

    @Override
    public String compareFiles(FileDescriptor originalFile, FileDescriptor versionFile) {
        return client.compareFiles(originalFile, versionFile);
    }
}

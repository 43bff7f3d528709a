/*
 * Service that forwards file comparison to the executor bean registered as
 * ts_TezisComparisonExecutor.
 */
package com.telsaria.thesis.core.abbyy.comparison;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.app.comparison.TezisComparisonService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service("ts_TezisComparisonService")
public class TezisComparisonServiceBean implements TezisComparisonService {

    @Resource(name="ts_TezisComparisonExecutor")
    private TezisComparisonExecutor executor;

    @Override
    public String compareFiles(FileDescriptor originalFile, FileDescriptor versionFile){
        // Reading through getExecutor rather than the field lets a subclass override or a
        // setInterceptor call decide the executor. A null executor raises
        // UnsupportedOperationException.
        TezisComparisonExecutor tezisComparisonExecutor = getExecutor();

        if (tezisComparisonExecutor == null)
            throw new UnsupportedOperationException("Abbyy executor is not defined");

        return tezisComparisonExecutor.compareFiles(originalFile, versionFile);
    }


    public TezisComparisonExecutor getExecutor() {
        return executor;
    }

    public void setInterceptor(TezisComparisonExecutor executor) {
        this.executor = executor;
    }
}

/* Stand-in for the framework (yarg): the factory of a report's data loaders, written from the project's callers. */
package com.telsaria.yarg.loaders.factory;

import com.telsaria.yarg.loaders.ReportDataLoader;

/** Gives the data loader of a loader type ("sql", "groovy", "jpql", ...). */
public interface ReportLoaderFactory {

    ReportDataLoader createDataLoader(String loaderType);
}

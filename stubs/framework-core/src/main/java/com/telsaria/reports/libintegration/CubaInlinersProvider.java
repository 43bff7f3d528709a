/* Stand-in for the framework (reports): the inliners of the reporting engine, written from the project's callers. */
package com.telsaria.reports.libintegration;

import com.telsaria.yarg.formatters.impl.inline.ContentInliner;

import java.util.ArrayList;
import java.util.List;

/** The content inliners the formatters try, in the order added. */
public class CubaInlinersProvider {

    protected final List<ContentInliner> inliners = new ArrayList<>();

    public void addInliner(ContentInliner inliner) {
        inliners.add(inliner);
    }
}

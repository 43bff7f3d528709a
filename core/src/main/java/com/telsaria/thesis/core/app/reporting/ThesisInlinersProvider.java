/*
 * Report inliner provider that adds an XLSX hyperlink content inliner to those of the base
 * provider.
 */
package com.telsaria.thesis.core.app.reporting;

import com.telsaria.reports.libintegration.CubaInlinersProvider;
import com.telsaria.thesis.core.app.reporting.inline.XlsxHyperlinkContentInliner;

public class ThesisInlinersProvider extends CubaInlinersProvider {
    public ThesisInlinersProvider() {
        addInliner(new XlsxHyperlinkContentInliner());
    }
}

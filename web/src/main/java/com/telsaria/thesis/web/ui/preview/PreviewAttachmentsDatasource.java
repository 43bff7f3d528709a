/*
 * Holds card attachments that can be previewed, filtered with a predicate on each load. The
 * predicate is built in setup, so setup must run before the first load. After a load, the entities
 * are reduced by getLastOrMainVersion and ordered by sortByMainAndDate. Only the entities the
 * predicate accepts are then placed in data, with listeners attached. The default predicate
 * accepts a file whose lowercased extension is in the configured preview list, or which any
 * enabled additional preview source accepts. setPreviewFilter swaps in another rule.
 */
package com.telsaria.thesis.web.ui.preview;

import com.google.common.base.Predicate;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.web.app.preview.AdditionalPreviewSource;
import com.telsaria.thesis.web.config.TezisWebConfig;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class PreviewAttachmentsDatasource extends CollectionDatasourceImpl<CardAttachment, UUID> {

    protected CardAttachmentTools attachmentTools = AppBeans.get("thesis_CardAttachmentTools");
    protected List<AdditionalPreviewSource> additionalPreviewSources =
            new ArrayList<>(AppBeans.getAll(AdditionalPreviewSource.class).values());

    /**
     * Stays null until setup or setPreviewFilter assigns it, and afterLoadData calls it for every
     * entity. A filter set before setup is overwritten by setup.
     */
    protected Predicate<CardAttachment> previewFilter;
    protected TezisWebConfig tezisWebConfig = AppBeans.get(Configuration.class).getConfig(TezisWebConfig.class);

    @Override
    public void setup(DsContext dsContext, DataSupplier dataSupplier, String id, MetaClass metaClass, @Nullable View view) {
        super.setup(dsContext, dataSupplier, id, metaClass, view);

        previewFilter = new Predicate<CardAttachment>() {
            // The extension list is read once, when setup creates the predicate, so later
            // configuration changes do not reach this filter.
            List<String> supportedFiles = tezisWebConfig.getPreviewFileExtensions();

            @Override
            public boolean apply(@Nullable CardAttachment item) {
                FileDescriptor fDesc = item.getFile();
                if (fDesc != null && fDesc.getExtension() != null) {
                    // The extension is lowercased before the lookup, so "PDF" matches only a
                    // lowercase "pdf" entry in the configured list.
                    String ext = StringUtils.lowerCase(fDesc.getExtension());
                    if (supportedFiles != null && supportedFiles.contains(ext) ) {
                        return true;
                    } else {
                        // Additional sources are asked only when the extension is not in the list.
                        // The first enabled source that accepts the file decides.
                        for (AdditionalPreviewSource previewSource : additionalPreviewSources) {
                            if(previewSource.isEnabled() && previewSource.isContentApplicable(fDesc)) {
                                return true;
                            }
                        }
                    }

                }
                return false;
            }
        };
    }

    @Override
    protected void afterLoadData(Map<String, Object> params, LoadContext context, Collection<CardAttachment> entities) {
        // Listeners come off the previous items before the map is cleared, so replaced entities
        // are no longer observed.
        detachListener(data.values());
        data.clear();
        // Filtering runs after the version reduction, so an attachment whose chosen version is not
        // previewable is dropped rather than replaced by another version.
        Map<UUID, CardAttachment> filteredData = attachmentTools.getLastOrMainVersion(new ArrayList<>(entities), true);
        List<CardAttachment> sortedData = attachmentTools.sortByMainAndDate(filteredData.values());
        for (CardAttachment entity : sortedData) {
            if (previewFilter.apply(entity)) {
                data.put(entity.getId(), entity);
                attachListener(entity);
            }
        }
        lastQuery = context.getQuery();
    }

    /**
     * Takes effect on the next load. Data already loaded is not filtered again.
     */
    public void setPreviewFilter(Predicate<CardAttachment> previewFilter) {
        this.previewFilter = previewFilter;
    }
}

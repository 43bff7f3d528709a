/* Stand-in for the framework (yarg): the extractor of a report's band data, written from the project's callers. */
package com.telsaria.yarg.reporting;

import com.telsaria.reports.entity.BandDefinition;
import com.telsaria.reports.entity.DataSet;
import com.telsaria.yarg.loaders.factory.ReportLoaderFactory;
import com.telsaria.yarg.structure.BandData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills the report's bands through the data loaders of the factory; with putEmptyRowIfNoDataSelected a band
 * whose queries select nothing still gets one empty row (so its template part is printed once).
 */
public class DataExtractorImpl {

    protected final ReportLoaderFactory loaderFactory;
    protected boolean putEmptyRowIfNoDataSelected = true;

    public DataExtractorImpl(ReportLoaderFactory loaderFactory) {
        this.loaderFactory = loaderFactory;
    }

    public void setPutEmptyRowIfNoDataSelected(boolean putEmptyRowIfNoDataSelected) {
        this.putEmptyRowIfNoDataSelected = putEmptyRowIfNoDataSelected;
    }

    /**
     * Fills the root band from the report's bands, in the order of their position: the rows of a band's data
     * sets are joined row by row (the n-th row of each data set makes the n-th row of the band); the band named
     * like the root gives the root its first row, every other band becomes the root's child rows.
     */
    public void extractData(Collection<BandDefinition> bands, Map<String, Object> params, BandData rootBand) {
        List<BandDefinition> ordered = new ArrayList<>(bands);
        ordered.sort(Comparator.comparing(b -> b.getPosition() == null ? 0 : b.getPosition()));
        for (BandDefinition band : ordered) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DataSet dataSet : band.getDataSets()) {
                List<Map<String, Object>> dataSetRows = loaderFactory.createDataLoader(dataSet.getType().name())
                        .loadData(query(dataSet), rootBand, params);
                for (int i = 0; i < dataSetRows.size(); i++) {
                    if (i < rows.size()) {
                        rows.get(i).putAll(dataSetRows.get(i));
                    } else {
                        rows.add(new HashMap<>(dataSetRows.get(i)));
                    }
                }
            }
            if (rootBand.getName().equals(band.getName())) {
                if (!rows.isEmpty()) {
                    rootBand.getData().putAll(rows.get(0));
                }
                continue;
            }
            if (rows.isEmpty() && putEmptyRowIfNoDataSelected) {
                rows.add(new HashMap<>());
            }
            for (Map<String, Object> row : rows) {
                BandData bandData = new BandData(band.getName(), rootBand);
                bandData.getData().putAll(row);
                rootBand.addChild(bandData);
            }
        }
    }

    /** What the loader runs: the entity parameter's name for entity data sets, else the data set's text. */
    protected String query(DataSet dataSet) {
        switch (dataSet.getType()) {
            case SINGLE:
                return dataSet.getEntityParamName();
            case MULTI:
                return dataSet.getListEntitiesParamName();
            default:
                return dataSet.getText();
        }
    }
}

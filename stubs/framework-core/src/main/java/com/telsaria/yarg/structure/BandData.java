/* Stand-in for the framework (yarg): the data of a report band, written from the project's callers. */
package com.telsaria.yarg.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One row of a band (its values by name) with the rows of its child bands, by band name. */
public class BandData {

    public static final String ROOT_BAND_NAME = "Root";

    protected final String name;
    protected final BandData parentBand;
    protected final Map<String, Object> data = new HashMap<>();
    protected final Map<String, List<BandData>> childrenBands = new LinkedHashMap<>();

    public BandData(String name, BandData parentBand) {
        this.name = name;
        this.parentBand = parentBand;
    }

    public String getName() {
        return name;
    }

    public BandData getParentBand() {
        return parentBand;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void addChild(BandData child) {
        childrenBands.computeIfAbsent(child.getName(), k -> new ArrayList<>()).add(child);
    }

    /** The rows of the band of that name, at any depth below this one, in document order. */
    public List<BandData> findBandsRecursively(String name) {
        List<BandData> result = new ArrayList<>();
        for (List<BandData> bands : childrenBands.values()) {
            for (BandData band : bands) {
                if (name.equals(band.getName())) {
                    result.add(band);
                }
                result.addAll(band.findBandsRecursively(name));
            }
        }
        return result;
    }
}

package com.telsaria.thesis.core.app.bankloader.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The banks of one BIC directory: the entries the parser kept (a skipped entry, given as null, is not
 * added).
 */
public class BankInfoAll {

    protected List<BankInfo> infos = new ArrayList<>();

    public void addInfo(BankInfo info) {
        if (info != null) {
            infos.add(info);
        }
    }

    public List<BankInfo> getInfos() {
        return infos;
    }
}

/*
 * Plain holder for one directory entry's fields as BankInfoParser fills them; each field stays
 * null until set, and no setter checks its argument.
 */
package com.telsaria.thesis.core.app.bankloader.data;

public class BankInfo {

    protected String name;

    /**
     * Read and written through getBic and setBic even though the field name is capitalized.
     */
    protected String Bic;

    protected String parentBic;

    protected String region;

    /**
     * BankInfoParser always sets this, to an empty string rather than null when none of the
     * address parts exist.
     */
    protected String address;

    protected String corAccount;

    public String getName() {
        return name;
    }

    public void setName(String shortName) {
        this.name = shortName;
    }

    public String getBic() {
        return Bic;
    }

    public void setBic(String bic) {
        Bic = bic;
    }

    public String getParentBic() {
        return parentBic;
    }

    public void setParentBic(String parentBic) {
        this.parentBic = parentBic;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCorAccount() {
        return corAccount;
    }

    public void setCorAccount(String corAccount) {
        this.corAccount = corAccount;
    }
}

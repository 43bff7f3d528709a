/*
 * Builds a commons-collections Predicate that matches Bank objects whose getBik() equals a given
 * string, so it can be used with that library's collection utilities.
 */
package com.telsaria.thesis.core.app.bankloader;

import com.telsaria.thesis.core.entity.Bank;

import org.apache.commons.collections4.Predicate;

public class BankLoaderManagerUtils {
    public static Predicate createBankBicPredicate(String bik) {
        return new BankBicPredicate(bik);
    }

    protected static class BankBicPredicate implements Predicate {

        protected String bik;

        protected BankBicPredicate(String bik) {
            this.bik = bik;
        }

        public boolean evaluate(Object object) {
            // A null bik matches nothing, not even a Bank whose getBik() is also null.
            if (bik == null)
                return false;

            if (object instanceof Bank) {
                Bank item = (Bank) object;
                return bik.equals(item.getBik());
            } else {
                return false;
            }
        }
    }
}

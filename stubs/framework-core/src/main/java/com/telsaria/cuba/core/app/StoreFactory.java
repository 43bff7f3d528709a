/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.global.AppBeans;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The data store of a name: the prototype bean "cuba_RdbmsStore" made once per store name. */
@Component(StoreFactory.NAME)
public class StoreFactory {

    public static final String NAME = "cuba_StoreFactory";

    protected final Map<String, DataStore> stores = new ConcurrentHashMap<>();

    public DataStore get(String storeName) {
        return stores.computeIfAbsent(storeName, name -> AppBeans.getPrototype(RdbmsStore.NAME, name));
    }
}

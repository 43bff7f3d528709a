/*
 * Declares a single call that loads the list of servers.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Server;

import java.util.List;

public interface SystemService {

    String NAME = "thesis_SystemService";

    List<Server> loadServers();
}

package com.telsaria.thesis.web.controllers.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A change event the external document editor posts to the storage callback (or carries in the signed
 * token's payload): the document status, the URL of the edited file to store and the users' actions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EdeStorageChangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int status;
    protected String url;
    protected List<Action> actions = new ArrayList<>();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions == null ? new ArrayList<>() : actions;
    }

    /** A user's action: 0 disconnected, 1 connected. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Action implements Serializable {

        private static final long serialVersionUID = 1L;

        protected int type;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}

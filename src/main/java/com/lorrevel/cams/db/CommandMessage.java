/*
 * Holds a command's name, type, destination and JSON parameters as a plain mutable bean. Jackson
 * reads it through its annotated getters, while the setters fill it in before it is written out.
 */
package com.lorrevel.cams.db;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class CommandMessage {
    private String commandName, commandType, destination;
    private JSONObject params;

    @JsonProperty
    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    @JsonProperty
    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    @JsonProperty("destination")
    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Only params carries a NON_NULL rule, so Jackson drops the params key when no parameters were
     * set.
     */
    @JsonProperty("params")
    @JsonInclude(value=JsonInclude.Include.NON_NULL)
    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

}

package com.obrovio.webservice.rest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Sent as JSON, e.g. (3, 7) gives {"IdOwner":3,"IdFieldease":7}.
 */
public class GetTemplateAllMobileRequest {

    @SerializedName("IdOwner")
    private int idOwner;

    @SerializedName("IdFieldease")
    private long idFieldease;

    public GetTemplateAllMobileRequest(int idOwner, long idFieldease) {
        this.idOwner = idOwner;
        this.idFieldease = idFieldease;
    }
}

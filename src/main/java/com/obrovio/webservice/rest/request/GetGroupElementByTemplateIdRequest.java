package com.obrovio.webservice.rest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Sent as JSON, e.g. (5, 7) gives {"IdGroupTemplate":5,"IdFieldEase":7}.
 */
public class GetGroupElementByTemplateIdRequest {

    @SerializedName("IdGroupTemplate")
    private long idGroupTemplate;

    @SerializedName("IdFieldEase")
    private long idFieldEase;

    public GetGroupElementByTemplateIdRequest(long idGroupTemplate, long idFieldEase) {
        this.idGroupTemplate = idGroupTemplate;
        this.idFieldEase = idFieldEase;
    }
}

package com.obrovio.webservice.objects;

/**
 * A SOAP response: the text inside the Body and the parameters of the Header.
 */
public class EnvelopeResponse {

    private String mResponse;
    private WebServiceParamList mHeaders;

    public EnvelopeResponse() {
    }

    public String getResponse() {
        return mResponse;
    }

    public void setResponse(String response) {
        mResponse = response;
    }

    public WebServiceParamList getHeaders() {
        return mHeaders;
    }

    public void setHeaders(WebServiceParamList headers) {
        mHeaders = headers;
    }

    /**
     * The value of the named header, null when absent.
     */
    public String getHeader(String name) {
        // No header list reads the same as a missing header.
        if (mHeaders != null) {
            for (WebServiceParam param : mHeaders) {
                // Names match case-sensitively; with duplicate names the first one in list order
                // wins.
                if (param.getName().equals(name)) {
                    return param.getValue();
                }
            }
        }
        return null;
    }
}

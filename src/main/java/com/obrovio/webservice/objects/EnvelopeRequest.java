package com.obrovio.webservice.objects;

/**
 * A SOAP 1.1 request: the method element in the service namespace holding one element per
 * parameter, in the order they were added.
 */
public class EnvelopeRequest {

    private final String mNamespace;
    private final String mMethodName;
    private final StringBuilder mParameters = new StringBuilder();

    public EnvelopeRequest(String namespace, String methodName) {
        mNamespace = namespace;
        mMethodName = methodName;
    }

    /**
     * Adds a parameter holding text (escaped here); a null value gives an empty element.
     */
    public EnvelopeRequest addParameter(String name, Object value) {
        return addXmlParameter(name, value == null ? "" : escape(value.toString()));
    }

    /**
     * Adds a parameter whose content is already XML.
     */
    public EnvelopeRequest addXmlParameter(String name, String xml) {
        mParameters.append('<').append(name).append('>').append(xml).append("</").append(name).append('>');
        return this;
    }

    public String makeRequest() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<" + mMethodName + " xmlns=\"" + mNamespace + "\">" + mParameters + "</" + mMethodName + ">"
                + "</s:Body></s:Envelope>";
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}

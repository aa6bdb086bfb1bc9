package com.obrovio.webservice.objects;

import com.obrovio.webservice.responses.fault.Fault;

/**
 * A SOAP Fault answered by the service.
 */
public class SoapException extends Exception {

    private final Fault mFault;

    public SoapException(Fault fault) {
        // The fault string becomes the exception message, so fault must not be null.
        super(fault.getFaultString());
        mFault = fault;
    }

    public Fault getFault() {
        return mFault;
    }
}

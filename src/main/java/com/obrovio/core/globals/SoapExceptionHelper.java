package com.obrovio.core.globals;

import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.fault.Fault;

import java.util.ArrayList;

/**
 * Reads the service error carried in the detail of a SOAP Fault:
 * {@code <detail><ServiceError><Code>n</Code><Message>text</Message></ServiceError></detail>}.
 */
public class SoapExceptionHelper {

    /**
     * The value is the number sent in <Code>. getError returns the raw int, so codes not listed
     * here still pass through.
     */
    public enum ServiceErrorCode {
        Unknown(0),
        InvalidToken(1),
        OperationAlreadyDone(2);

        public final int value;

        ServiceErrorCode(int value) {
            this.value = value;
        }
    }

    public static class ServiceError {
        private final int mCode;
        private final String mMessage;

        public ServiceError(int code, String message) {
            mCode = code;
            mMessage = message;
        }

        public int getCode() {
            return mCode;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    public static boolean isSoapException(Exception e) {
        return e instanceof SoapException;
    }

    /**
     * The service error of the fault; a fault without one gives code Unknown and the faultstring.
     */
    public static ServiceError getError(SoapException e) {
        Fault fault = e.getFault();
        // These defaults stand when the detail has no ServiceError with Code or Message.
        int code = ServiceErrorCode.Unknown.value;
        String message = fault.getFaultString();
        ArrayList<Serializer.SerializedNode> detail = fault.getDetail();
        if (detail != null) {
            for (Serializer.SerializedNode error : detail) {
                // If there are several ServiceError nodes or repeated Code nodes, the last one
                // read wins.
                if ("ServiceError".equals(error.name) && error.list != null) {
                    for (Serializer.SerializedNode node : error.list) {
                        if ("Code".equals(node.name)) {
                            // A non-numeric or missing Code makes parseInt throw
                            // NumberFormatException to the caller.
                            code = Integer.parseInt(node.value);
                        } else if ("Message".equals(node.name)) {
                            message = node.value;
                        }
                    }
                }
            }
        }
        return new ServiceError(code, message);
    }
}

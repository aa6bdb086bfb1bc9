package com.obrovio.webservice.responses.fault;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A SOAP 1.1 Fault: faultcode, faultstring and the nodes of its detail element.
 */
public class Fault implements ISerializable {

    private String mFaultCode;
    private String mFaultString;
    private ArrayList<Serializer.SerializedNode> mDetail;

    public Fault() {
    }

    public Fault(String faultCode, String faultString, ArrayList<Serializer.SerializedNode> detail) {
        mFaultCode = faultCode;
        mFaultString = faultString;
        mDetail = detail;
    }

    public String getFaultCode() {
        return mFaultCode;
    }

    public String getFaultString() {
        return mFaultString;
    }

    public ArrayList<Serializer.SerializedNode> getDetail() {
        return mDetail;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        // The element is named "Fault" only when written as the root.
        serializer.initData(isRoot ? "Fault" : "");
        serializer.addProperty("faultcode", mFaultCode);
        serializer.addProperty("faultstring", mFaultString);
        // Detail is not written, so a serialize then deserialize round trip loses it.
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes == null) {
            return;
        }
        for (Serializer.SerializedNode node : nodes) {
            // A wrapping Fault node is descended into, so either the Fault element or its children
            // can be passed in.
            if ("Fault".equals(node.name)) {
                deserialize(node.list);
            } else if ("faultcode".equals(node.name)) {
                mFaultCode = node.value;
            } else if ("faultstring".equals(node.name)) {
                mFaultString = node.value;
            } else if ("detail".equals(node.name)) {
                // Detail keeps the raw child nodes; unknown names are ignored and a later
                // duplicate overwrites an earlier one.
                mDetail = node.list;
            }
        }
    }
}

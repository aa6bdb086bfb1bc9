package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Tracking configuration of the device: a mode and the trace and send intervals.
 */
public class DevConfig implements ISerializable {

    public enum DevConfigMode {
        None
    }

    private DevConfigMode mode = DevConfigMode.None;
    private int trace;
    private int send;

    public DevConfig() {
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "DevConfig" : "");
        serializer.addProperty("Mode", mode != null ? mode.name() : null);
        serializer.addProperty("Trace", String.valueOf(trace));
        serializer.addProperty("Send", String.valueOf(send));
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // A null node list leaves the current values untouched: mode None, and trace and send 0 on
        // a new instance.
        if (nodes == null)
            return;

        // Nodes with other names are ignored. Fields with no node keep their previous value.
        for (Serializer.SerializedNode node : nodes) {
            if ("Mode".equals(node.name)) {
                // valueOf accepts only the exact name "None" and throws IllegalArgumentException
                // for any other text. parseInt throws NumberFormatException on non-numeric text.
                // Neither exception is caught here.
                mode = DevConfigMode.valueOf(node.value);
            } else if ("Trace".equals(node.name)) {
                trace = Integer.parseInt(node.value);
            } else if ("Send".equals(node.name)) {
                send = Integer.parseInt(node.value);
            }
        }
    }
}

package com.obrovio.core.data.configuration;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * How the app synchronises: automatically every Frequency minutes, or only when asked.
 */
public class Synchronization implements ISerializable, Cloneable {

    public enum SyncronizationType {
        Automatic, Manual
    }

    /**
     * Null until deserialized, and then written out as a null Type.
     */
    SyncronizationType mType;
    int mFrequency;

    public Synchronization() {
    }

    public SyncronizationType getType() {
        return mType;
    }

    /** Minutes between two automatic synchronisations. */
    public int getFrequency() {
        return mFrequency;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "Synchronization" : "");
        serializer.addProperty("Type", mType != null ? mType.name() : null);
        serializer.addProperty("Frequency", String.valueOf(mFrequency));
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes == null)
            return;

        for (Serializer.SerializedNode node : nodes) {
            if ("Type".equals(node.name)) {
                // The value must be exactly "Automatic" or "Manual", or valueOf throws
                // IllegalArgumentException. A non-integer Frequency makes parseInt throw
                // NumberFormatException. Unknown names are ignored, and a repeated name keeps its
                // last value.
                mType = SyncronizationType.valueOf(node.value);
            } else if ("Frequency".equals(node.name)) {
                mFrequency = Integer.parseInt(node.value);
            }
        }
    }

    @Override
    public Synchronization clone() {
        try {
            // This is a shallow copy. An enum and an int share no mutable state, so the copy is
            // independent.
            return (Synchronization) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return this;
        }
    }
}

package com.obrovio.utils.serializer;

import java.util.ArrayList;

/**
 * An object written to and read from the Serializer XML property tree. serialize opens its block
 * with initData (its element name when isRoot, "" when nested under the property the caller just
 * added) and closes it with endData(isRoot); deserialize receives the child nodes of its element.
 */
public interface ISerializable {

    void serialize(Serializer serializer, boolean isRoot);

    void deserialize(ArrayList<Serializer.SerializedNode> nodes);
}

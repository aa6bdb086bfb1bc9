package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

/**
 * Entity rows answered by the server for a sent entity. XML shape:
 * {@code <EntityData><XmlDataSerialized><Entity name="T"><Row><Column name="$PK">v</Column>...</Row>
 * </Entity></XmlDataSerialized></EntityData>}; column names go in attributes because they may
 * start with $.
 */
public class EntityData implements ISerializable {

    private DataSerialized xmlDataSerialized;

    public EntityData() {
    }

    public DataSerialized getXmlDataSerialized() {
        return xmlDataSerialized;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        // Each initData opens a level that a later endData closes: columns, rows, entity, then
        // this element.
        serializer.initData(isRoot ? "EntityData" : "");
        serializer.addProperty("XmlDataSerialized", null);
        // With no entity, an empty XmlDataSerialized element is still written.
        if (xmlDataSerialized != null && xmlDataSerialized.getEntity() != null) {
            Entity entity = xmlDataSerialized.getEntity();
            serializer.initData("");
            serializer.addProperty("Entity", null);
            serializer.addAttribute("name", entity.getName());
            serializer.initData("");
            for (EntityRow row : entity.getRows()) {
                serializer.addProperty("Row", null);
                serializer.initData("");
                for (EntityColumn column : row.getColumns()) {
                    serializer.addProperty("Column", column.getValue());
                    // Each attribute is added right after the property it belongs to. Column names
                    // go in the name attribute, and values go in the element text.
                    serializer.addAttribute("name", column.getName());
                }
                serializer.endData(false);
            }
            serializer.endData(false);
            serializer.endData(false);
        }
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Null input leaves xmlDataSerialized as it was, which is null for a new object.
        if (nodes == null)
            return;

        for (Serializer.SerializedNode node : nodes) {
            // Other nodes are ignored. If several Entity nodes appear, the last one replaces the
            // earlier ones.
            if ("XmlDataSerialized".equals(node.name) && node.list != null) {
                for (Serializer.SerializedNode entityNode : node.list) {
                    if ("Entity".equals(entityNode.name))
                        xmlDataSerialized = new DataSerialized(readEntity(entityNode));
                }
            }
        }
    }

    private static Entity readEntity(Serializer.SerializedNode entityNode) {
        Entity entity = new Entity();
        entity.setName(getName(entityNode));
        if (entityNode.list != null) {
            for (Serializer.SerializedNode rowNode : entityNode.list) {
                // Each row takes the entity name as its table name. rowId stays 0 because the XML
                // carries none.
                EntityRow row = new EntityRow(entity.getName());
                if (rowNode.list != null) {
                    // Every child of a Row is read as a column whatever its node name. A missing
                    // name attribute gives a null column name.
                    for (Serializer.SerializedNode columnNode : rowNode.list)
                        row.addColumn(getName(columnNode), columnNode.value);
                }
                entity.addRow(row);
            }
        }
        return entity;
    }

    private static String getName(Serializer.SerializedNode node) {
        if (node.attrs != null) {
            for (SerializerAttribute attribute : node.attrs) {
                // The match on "name" is exact and case-sensitive, and the first such attribute
                // wins.
                if (attribute.getKey().equals("name"))
                    return attribute.getValue();
            }
        }
        return null;
    }
}

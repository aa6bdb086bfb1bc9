package com.obrovio.data.services.applications;

/**
 * A relation between a source entity field and a destination entity field.
 */
public class RelationSchema {

    /**
     * Entity and field names are kept as plain strings. Nothing here assigns them, so all four may
     * be null.
     */
    private String sourceEntity;
    private String sourceField;
    private String destinationEntity;
    private String destinationField;

    public RelationSchema() {
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getDestinationEntity() {
        return destinationEntity;
    }

    public String getDestinationField() {
        return destinationField;
    }
}

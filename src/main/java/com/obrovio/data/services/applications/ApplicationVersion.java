package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;

/**
 * A version of an application with its entity schema.
 */
public class ApplicationVersion {

    /**
     * Nothing in this class assigns these fields, so the getters return null until they are filled
     * from outside.
     */
    private Identifier idApplication;
    private SchemaVersion schemaVersion;

    public ApplicationVersion() {
    }

    public Identifier getIdApplication() {
        return idApplication;
    }

    public SchemaVersion getSchemaVersion() {
        return schemaVersion;
    }
}

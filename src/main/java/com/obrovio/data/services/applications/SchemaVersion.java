package com.obrovio.data.services.applications;

/**
 * A version of an application schema.
 */
public class SchemaVersion {

    /**
     * This is assigned only from outside this class and is null until then.
     */
    private DefinitionSchema definitionSchema;

    public SchemaVersion() {
    }

    public DefinitionSchema getDefinitionSchema() {
        return definitionSchema;
    }
}

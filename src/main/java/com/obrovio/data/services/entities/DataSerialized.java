package com.obrovio.data.services.entities;

/**
 * The data part of an entity: the entity with its rows.
 */
public class DataSerialized {

    private Entity entity;

    /**
     * The entity is kept as given, so later changes to its rows show through here.
     */
    public DataSerialized(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}

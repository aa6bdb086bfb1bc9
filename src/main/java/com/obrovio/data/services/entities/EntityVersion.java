package com.obrovio.data.services.entities;

import com.obrovio.data.services.Identifier;

import java.util.ArrayList;

/**
 * A schema entity (name and fields) that also carries rows read from or written to its table,
 * with one row state (Added, Modified, Deleted, Unchanged) per row.
 */
public class EntityVersion implements Cloneable {

    private Identifier idEntityVersion;
    private Identifier identity;
    private String name;
    /**
     * These are schema fields, not row values; rows are held in xmlDataSerialized.
     */
    private ArrayList<FieldVersion> columns = new ArrayList<>();
    private DataSerialized xmlDataSerialized;
    /**
     * Nothing here keeps this list in step with the rows, so code that adds or removes rows must
     * update both.
     */
    private ArrayList<String> xmlRowState;

    public EntityVersion() {
    }

    public Identifier getIdEntityVersion() {
        return idEntityVersion;
    }

    public Identifier getIdentity() {
        return identity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<FieldVersion> getColumns() {
        return columns;
    }

    public void setColumns(ArrayList<FieldVersion> columns) {
        this.columns = columns;
    }

    /**
     * Null when the entity has no field of that name.
     */
    public FieldVersion getColumnByName(String name) {
        for (FieldVersion field : columns) {
            // The name match is exact and case-sensitive, and the first matching field is
            // returned.
            if (field.getName().equals(name))
                return field;
        }
        return null;
    }

    public boolean hasColumn(String name) {
        return getColumnByName(name) != null;
    }

    public DataSerialized getXmlDataSerialized() {
        return xmlDataSerialized;
    }

    public void setXmlDataSerialized(DataSerialized xmlDataSerialized) {
        this.xmlDataSerialized = xmlDataSerialized;
    }

    public ArrayList<String> getXmlRowState() {
        return xmlRowState;
    }

    public void setXmlRowState(ArrayList<String> xmlRowState) {
        this.xmlRowState = xmlRowState;
    }

    public ArrayList<EntityRow> getRows() {
        // xmlDataSerialized and its entity must be set first, or this throws NullPointerException.
        return xmlDataSerialized.getEntity().getRows();
    }

    /**
     * The copy has its own data entity, row list and row-state list (the rows themselves are
     * shared), so rows can be cleared or replaced on it without touching this entity.
     */
    @Override
    public EntityVersion clone() {
        try {
            // super.clone copies fields shallowly, so the ids, the name and the FieldVersion list
            // are shared with this entity.
            EntityVersion copy = (EntityVersion) super.clone();
            if (xmlDataSerialized != null && xmlDataSerialized.getEntity() != null) {
                Entity entity = new Entity();
                entity.setName(xmlDataSerialized.getEntity().getName());
                // The copy gets a new list holding the same row objects. Adding or removing rows
                // is independent, but editing a row's columns shows in both.
                entity.setRows(new ArrayList<>(xmlDataSerialized.getEntity().getRows()));
                copy.xmlDataSerialized = new DataSerialized(entity);
            }
            if (xmlRowState != null)
                copy.xmlRowState = new ArrayList<>(xmlRowState);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This is never reached, because the class implements Cloneable.
            return this;
        }
    }
}

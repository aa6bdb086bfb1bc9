package com.obrovio.data.services.entities;

/**
 * A named value of an entity row.
 */
public class EntityColumn implements Cloneable {

    private String name;
    private String value;

    public EntityColumn() {
    }

    public EntityColumn(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public EntityColumn clone() {
        return new EntityColumn(name, value);
    }

    @Override
    public String toString() {
        // A null name or value prints as "null", for example A=null.
        return name + "=" + value;
    }
}

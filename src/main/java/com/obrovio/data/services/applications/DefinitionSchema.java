package com.obrovio.data.services.applications;

import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;

import java.util.ArrayList;

/**
 * The entities of a schema: master entities and the principal entity tree.
 */
public class DefinitionSchema {

    /**
     * Nothing here assigns these fields, so getMasters may return null rather than an empty list.
     */
    private ArrayList<EntityVersion> masters;
    private EntityWork principal;

    public DefinitionSchema() {
    }

    public ArrayList<EntityVersion> getMasters() {
        return masters;
    }

    public EntityWork getPrincipal() {
        return principal;
    }
}

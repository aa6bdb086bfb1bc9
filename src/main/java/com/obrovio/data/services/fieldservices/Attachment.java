package com.obrovio.data.services.fieldservices;

/**
 * A file attached to an owner (Gson POJO of the REST service); the content is saved to a file and
 * only its path is kept.
 */
public class Attachment {

    /**
     * Gson maps fields by name, so renaming a field changes the JSON key it reads and writes.
     */
    private long id;
    private long idOwner;
    private String name;
    private String path;
    /**
     * This holds the raw content as received. The path field holds the saved file's location.
     */
    private byte[] file;

    public Attachment() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdOwner() {
        return idOwner;
    }

    public void setIdOwner(long idOwner) {
        this.idOwner = idOwner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public byte[] getFile() {
        return file;
    }

    public void setFile(byte[] file) {
        this.file = file;
    }
}

package com.obrovio.data.services.messages;

/**
 * An inbox message: sender, subject, timestamp (dd/MM/yyyy HH:mm:ss), category and whether it was
 * downloaded.
 */
public class Message {

    private long id;
    private long idCategory;
    private String sender;
    private String subject;
    private String timestamp;
    /**
     * Every field is fixed at construction and has no setter, so a change of downloaded state
     * needs a new Message.
     */
    private boolean downloaded;

    /**
     * The timestamp is stored as given. It is not parsed or checked against dd/MM/yyyy HH:mm:ss
     * here.
     */
    public Message(long id, long idCategory, String sender, String subject, String timestamp, boolean downloaded) {
        this.id = id;
        this.idCategory = idCategory;
        this.sender = sender;
        this.subject = subject;
        this.timestamp = timestamp;
        this.downloaded = downloaded;
    }

    public long getId() {
        return id;
    }

    public long getIdCategory() {
        return idCategory;
    }

    public String getSender() {
        return sender;
    }

    public String getSubject() {
        return subject;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}

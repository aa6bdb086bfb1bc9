package com.obrovio.data.services.messages;

import com.google.gson.annotations.SerializedName;

/**
 * An inbox message as the REST service sends it (Gson POJO), with the data of its category.
 */
public class MessageContract {

    @SerializedName("Id")
    private long id;

    @SerializedName("IdCategory")
    private long idCategory;

    @SerializedName("CategoryName")
    private String categoryName;

    @SerializedName("CategoryColor")
    private String categoryColor;

    @SerializedName("Sender")
    private String sender;

    @SerializedName("Subject")
    private String subject;

    /**
     * Kept as the raw text from the service. Nothing here converts it to a date.
     */
    @SerializedName("Timestamp")
    private String timestamp;

    public long getId() {
        return id;
    }

    public long getIdCategory() {
        return idCategory;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryColor() {
        return categoryColor;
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
}

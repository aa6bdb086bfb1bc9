package com.obrovio.core.activities.messaging;

import com.obrovio.data.services.messages.Message;

/**
 * A row of the inbox: a message and the colour (hex digits, no '#') of its category.
 */
public class MessageWithCategoryItem {

    private Message mMessage;
    private String mCategoryColor;

    public MessageWithCategoryItem(Message message, String categoryColor) {
        mMessage = message;
        mCategoryColor = categoryColor;
    }

    /**
     * These getters read the current message each time, so they reflect whatever setMessage last
     * stored.
     */
    public long getId() {
        return mMessage.getId();
    }

    /**
     * Replaces only the message; the category colour stays as it was.
     */
    public void setMessage(Message message) {
        mMessage = message;
    }

    public boolean isDownloaded() {
        return mMessage.isDownloaded();
    }

    public CharSequence getUserName() {
        return mMessage.getSender();
    }

    public CharSequence getSubject() {
        return mMessage.getSubject();
    }

    public String getTimestamp() {
        return mMessage.getTimestamp();
    }

    public String getCategoryColor() {
        return mCategoryColor;
    }
}

package com.drarivio.sdk.entities;

import java.util.Date;
import java.util.List;

/**
 * Represents an InboxMessage entity
 */
public class InboxMessage {
    /**
     * The message id
     */
    private final long id;
    /**
     * The text shown for the message
     */
    private final String alertText;
    /**
     * When the message was created
     */
    private final Date dateCreated;
    /**
     * Whether the user has opened the message
     */
    private boolean opened;
    /**
     * Ids of the deals the message carries
     */
    private final List<Long> deals;
    /**
     * Ids of the notifications the message carries
     */
    private final List<Long> notifications;

    private InboxMessage(long id, String alertText, Date dateCreated, boolean opened, List<Long> deals, List<Long> notifications) {
        this.id = id;
        this.alertText = alertText;
        this.dateCreated = dateCreated;
        this.opened = opened;
        this.deals = deals;
        this.notifications = notifications;
    }

    public long getId() {
        return id;
    }

    public String getAlertText() {
        return alertText;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public boolean isNew() {
        return !opened;
    }

    public void setOpened() {
        opened = true;
    }

    public List<Long> getDeals() {
        return deals;
    }

    public List<Long> getNotifications() {
        return notifications;
    }
}

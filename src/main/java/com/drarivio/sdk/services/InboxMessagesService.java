/*
 * Reads the inbox and acts on one message by id: marking it read posts to its read path with no
 * body, deleting sends DELETE to the message's own path.
 */
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.InboxMessage;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The signed-in user's inbox.
 */
public class InboxMessagesService {

    public static void getInboxMessages(Callback<List<InboxMessage>> callback) {
        ServiceClient.get("inbox", new TypeToken<List<InboxMessage>>() {
        }.getType(), callback);
    }

    public static void markMessageRead(long id, Callback<Void> callback) {
        ServiceClient.post("inbox/" + id + "/read", null, Void.class, callback);
    }

    public static void deleteMessage(long id, Callback<Void> callback) {
        ServiceClient.delete("inbox/" + id, callback);
    }
}

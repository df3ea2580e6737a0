/*
 * Lists groups and lets the signed-in user join or leave one; joining and leaving address the same
 * members path of a group, with POST and DELETE respectively.
 */
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Group;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Groups and the signed-in user's membership.
 */
public class GroupsService {

    public static void getGroups(Callback<List<Group>> callback) {
        ServiceClient.get("groups", new TypeToken<List<Group>>() {
        }.getType(), callback);
    }

    public static void joinGroup(long groupId, Callback<Void> callback) {
        ServiceClient.post("groups/" + groupId + "/members", null, Void.class, callback);
    }

    public static void leaveGroup(long groupId, Callback<Void> callback) {
        ServiceClient.delete("groups/" + groupId + "/members", callback);
    }
}

// Stand-in for Firebase Cloud Messaging: a registration token made once per install and the
// subscribed topics, both kept in SharedPreferences "stubs_fcm" of the running application
// (getTopics() reads them). Throws IllegalStateException when no application is running, like an
// uninitialized FirebaseApp. Tasks are real play-services Tasks.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private final SharedPreferences prefs;

    private FirebaseMessaging(SharedPreferences prefs) { this.prefs = prefs; }

    public static FirebaseMessaging getInstance() {
        Application app = ActivityThread.currentApplication(); // the real SDK finds it through FirebaseApp
        if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return new FirebaseMessaging(app.getSharedPreferences("stubs_fcm", Context.MODE_PRIVATE));
    }

    public synchronized Task<String> getToken() {
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID();
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) { return setTopic(topic, true); }

    public Task<Void> unsubscribeFromTopic(String topic) { return setTopic(topic, false); }

    public synchronized Set<String> getTopics() { return new HashSet<>(prefs.getStringSet("topics", new HashSet<>())); }

    private synchronized Task<Void> setTopic(String topic, boolean subscribe) {
        Set<String> topics = getTopics();
        if (subscribe) topics.add(topic); else topics.remove(topic);
        prefs.edit().putStringSet("topics", topics).apply();
        Log.d("FirebaseMessaging", (subscribe ? "subscribed " : "unsubscribed ") + topic);
        return Tasks.forResult(null);
    }
}

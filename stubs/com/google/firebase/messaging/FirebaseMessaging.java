/*
 * Stand-in for Firebase Cloud Messaging, which no registry here serves: the four members that
 * ReleaseTools.topic calls, keeping this device's subscribed topics and the auto-init flag in
 * memory. It is on the test class path only; the app runs without it.
 */
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    public final Set<String> topics = ConcurrentHashMap.newKeySet();
    public volatile boolean autoInit;

    public static FirebaseMessaging getInstance() { return INSTANCE; }
    public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }
    public void subscribeToTopic(String topic) { topics.add(topic); }
    public void unsubscribeFromTopic(String topic) { topics.remove(topic); }
}

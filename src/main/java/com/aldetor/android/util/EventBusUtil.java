/*
 * Static wrappers over EventBus.getDefault(), so every caller shares one bus; a subscriber
 * receives only events posted while it is registered.
 */
package com.aldetor.android.util;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts and subscribes on EventBus's default bus.
 */
public class EventBusUtil {

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}

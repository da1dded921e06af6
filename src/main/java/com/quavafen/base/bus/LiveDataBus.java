/*
 * Lazily creates one MutableLiveData per key under a lock and returns that same instance to every
 * caller, so posters and observers meet by key.
 */
package com.quavafen.base.bus;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared MutableLiveData per key.
 */
public final class LiveDataBus {

    private static final LiveDataBus INSTANCE = new LiveDataBus();

    private final Map<String, MutableLiveData<Object>> bus = new HashMap<>();

    public static LiveDataBus get() {
        return INSTANCE;
    }

    public synchronized MutableLiveData<Object> with(String key) {
        MutableLiveData<Object> data = bus.get(key);
        if (data == null) {
            data = new MutableLiveData<>();
            // Entries are never removed, so a key's latest value stays for observers that arrive
            // later.
            bus.put(key, data);
        }
        return data;
    }
}

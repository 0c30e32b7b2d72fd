// Stand-in for the Wearable data layer (not served): putDataItem keeps the item and delivers a
// change event to every registered listener on the main thread.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataClient {
    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    private final List<OnDataChangedListener> listeners = new ArrayList<>();
    private final Map<Uri, DataItem> items = new LinkedHashMap<>();

    public synchronized void addListener(OnDataChangedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(OnDataChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the item directly rather than a Task, and notifies listeners on every put, even of
     * unchanged data.
     */
    public DataItem putDataItem(PutDataRequest request) {
        final DataItem item = new DataItem(request.getUri(), request.getDataMap());
        final List<OnDataChangedListener> targets;
        synchronized (this) {
            items.put(item.getUri(), item);
            targets = new ArrayList<>(listeners);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnDataChangedListener listener : targets)
                listener.onDataChanged(new DataEventBuffer(Collections.singletonList(
                        new DataEvent(item))));
        });
        return item;
    }
}

// Stand-in for the Wearable data layer (not served): the request that putDataItem takes.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    private final Uri uri;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.uri = new Uri.Builder().scheme("wear").authority("local").path(path).build();
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }

    DataMap getDataMap() {
        return dataMap;
    }
}

// Stand-in for the Wearable data layer (not served): an in-process bus shared by the phone app and
// the watch face running in one process.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static final DataClient dataClient = new DataClient();

    public static DataClient getDataClient(Context context) {
        return dataClient;
    }
}

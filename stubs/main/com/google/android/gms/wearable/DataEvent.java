// Stand-in for the Wearable data layer (not served): one change of a data item.
package com.google.android.gms.wearable;

public class DataEvent {
    private final DataItem dataItem;

    DataEvent(DataItem dataItem) {
        this.dataItem = dataItem;
    }

    public DataItem getDataItem() {
        return dataItem;
    }
}

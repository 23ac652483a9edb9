package com.elvilor.app;

import java.util.ArrayList;

interface ListCallback {
    /** Callbacks for loading and refreshing a list of items **/
    void onItemsLoaded(ArrayList<VideoItem> videos, String countryCode);

    void clearSelection();

    void setLoading(boolean isLoading);

    void refreshList();
}

package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for BluetoothKit's search request: LE and classic search tasks run one after another. */
public class SearchRequest {
    public static class Task {
        public final boolean classic;
        public final int duration;

        Task(boolean classic, int duration) {
            this.classic = classic;
            this.duration = duration;
        }
    }

    public final List<Task> tasks = new ArrayList<>();

    public static class Builder {
        private final SearchRequest request = new SearchRequest();

        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) request.tasks.add(new Task(false, duration));
            return this;
        }

        public Builder searchBluetoothLeDevice(int duration) {
            return searchBluetoothLeDevice(duration, 1);
        }

        public Builder searchBluetoothClassicDevice(int duration) {
            request.tasks.add(new Task(true, duration));
            return this;
        }

        public SearchRequest build() {
            return request;
        }
    }
}

/*
 * Adapter discovery contract; scan results arrive as a HartAdapter list through
 * Listener.onScanFinish.
 */
package com.quamevan.hhc;

import java.util.List;

public interface AdapterScanner {
    void scan();

    void stop();

    void onPause();

    void onResume();

    interface Listener {
        void onScanFinish(List<? extends HartAdapter> adapters);
    }
}

// Stand-in for the pen SDK's ErrorListener (com.midera.tqlpencomm.listener).
package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.BleException;

public interface ErrorListener {
    void onFailure(BleException exception);

    void onTimeout(BleException exception);
}

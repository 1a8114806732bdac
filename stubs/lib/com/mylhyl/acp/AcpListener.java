/*
 * Stand-in for the Acp permission library's listener (not served by a reachable registry).
 */
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}

package com.peldavel.jitsdk;

import java.util.ArrayList;

public interface CheckNotificationListener {
    /**
     * @param result the AppIds of the contents not shown yet
     */
    void OnSuccess(ArrayList<Double> result);
}

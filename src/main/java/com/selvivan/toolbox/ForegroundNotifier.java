package com.selvivan.toolbox;

import android.app.Notification;

public abstract class ForegroundNotifier {
    /**
     * Fixed id 73 means repeat calls update one notification; serviceType passes through as the
     * service type.
     */
    public static void startForegroundNotification(LocalProcessingService service, Notification notification, int serviceType) {
        service.startForeground(73, notification, serviceType);
    }
}

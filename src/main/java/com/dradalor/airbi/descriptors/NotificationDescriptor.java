package com.dradalor.airbi.descriptors;

/**
 * Descriptor class of the notification shown by the WiFi service (accepted and not used by the engine)
 */
public class NotificationDescriptor {
}

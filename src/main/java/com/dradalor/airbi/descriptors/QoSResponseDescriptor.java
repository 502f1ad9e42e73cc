package com.dradalor.airbi.descriptors;

/**
 * Descriptor class of the Quality of Service change/reset response
 */
public class QoSResponseDescriptor {
}

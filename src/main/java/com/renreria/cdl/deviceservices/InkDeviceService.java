package com.renreria.cdl.deviceservices;

/**
 * Common type of the services an InkDevice offers.
 */
public interface InkDeviceService {
}

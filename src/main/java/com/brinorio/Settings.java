package com.brinorio;

/**
 * The device's stored enrollment, as needed to talk to the backend.
 */
public interface Settings {
    /**
     * The backend address the device was enrolled with.
     */
    String getBaseURL();

    /**
     * The id the backend gave this device's enrollment.
     */
    UUID getEnrollmentId();

    /**
     * The secret key that goes with the enrollment id.
     */
    long getKey();
}

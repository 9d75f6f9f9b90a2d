/*
 * Callbacks through which the measurement data adapter reports whether any row is selected.
 */
package de.garderix.terratestapp;

/**
 * interface defined for MeasurementDataAdapter
 */
public interface MeasurementDataAdapterInterface {

    public void measurementDataSelected();

    public void measurementDataUnselected();

}

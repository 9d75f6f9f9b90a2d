/*
 * Callback an adapter row uses to hand a profile to its owner for selection or editing.
 */
package de.garderix.terratestapp;

import de.garderix.terratestapp.data.MeasurementProfile;

public interface MeasurementProfileAdapterInterface {
    public void selectMeasurementProfile(MeasurementProfile measurementProfile);
    public void editMeasurementProfile(MeasurementProfile measurementProfile);
}

package de.norribex.tensorflow.models;

import org.tensorflow.ndarray.FloatNdArray;

/**
 * Class model containing raw values of a detection.
 *
 * @param detectionBox FloatNdArray containing raw value of detection box.
 * @param detectionScore Float that represents raw detection score.
 * @param detectionClass Float that represents raw detected class.
 */
public record RawDetectedObject(FloatNdArray detectionBox, float detectionScore, float detectionClass) {
}

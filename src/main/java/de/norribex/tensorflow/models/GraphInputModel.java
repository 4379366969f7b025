package de.norribex.tensorflow.models;

/**
 * Configuration class for loading pre-trained tensor model.
 *
 * @param inputTensorName Signature definition for input tensor.
 * @param outputDetectionBoxesName Signature definition for output detection boxes tensor.
 * @param outputDetectionClassesName Signature definition for output detection classes tensor.
 * @param outputDetectionScoresName Signature definition for output detection scores tensor.
 * @param outputNumDetectsName Signature definition for output number of detections tensor.
 * @param hitThreshold Float threshold for detection score.
 */
public record GraphInputModel(String inputTensorName,
                              String outputDetectionBoxesName,
                              String outputDetectionClassesName,
                              String outputDetectionScoresName,
                              String outputNumDetectsName,
                              Float hitThreshold) {
}

package de.norribex.tensorflow.models;

/**
 * Class model containing a detection in image coordinates.
 *
 * @param minX Integer left edge of the detection box in pixels.
 * @param minY Integer top edge of the detection box in pixels.
 * @param maxX Integer right edge of the detection box in pixels.
 * @param maxY Integer bottom edge of the detection box in pixels.
 * @param dClass Integer that represents the detected class, starting at 1.
 * @param dScore Integer that represents the detection score in percent.
 */
public record DetectedObject(int minX, int minY, int maxX, int maxY, int dClass, int dScore) {

    /**
     * Get width of the detection box.
     *
     * @return Width of the detection box in pixels.
     */
    public int getWidth() {
        return maxX - minX;
    }

    /**
     * Get height of the detection box.
     *
     * @return Height of the detection box in pixels.
     */
    public int getHeight() {
        return maxY - minY;
    }
}

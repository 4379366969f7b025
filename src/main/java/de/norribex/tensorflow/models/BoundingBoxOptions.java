package de.norribex.tensorflow.models;

import java.awt.Color;

/**
 * Class model containing options to draw bounding boxes into image.
 *
 * @param classNames List of names the object classes correspond with.
 * @param classColors List of colors corresponding to each class in class names.
 * @param hideScore Boolean for hiding the score of detection box.
 */
public record BoundingBoxOptions(String[] classNames, Color[] classColors, boolean hideScore) {
}

package de.norribex.tensorflow.utility;

import de.norribex.tensorflow.models.DetectedObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Class containing utils for image processing.
 */
public class ImageUtils {

    /**
     * Drawing bounding boxes into image.
     *
     * @param image The image the bounding boxes will be appended to.
     * @param objects List of predicted objects.
     * @param classes String array containing the class names corresponding the objectsclasses.
     * @param colors Color array containing the colors corresponding the classnames.
     * @param hideScore Boolean for hiding the score of detection box.
     * @return BufferedImage containing bounding boxes.
     */
    public static BufferedImage boundingBox(BufferedImage image, List<DetectedObject> objects, String[] classes, Color[] colors, boolean hideScore) {
        // A lambda cannot reassign a local variable, so the image is carried in an
        // AtomicReference.
        AtomicReference<BufferedImage> _image = new AtomicReference<>(image);
        objects.forEach(detectedObject -> {
            // Class ids start at 1, so class 1 uses classes[0] and colors[0]. A class of 0, or one
            // above the array length, throws ArrayIndexOutOfBoundsException.
            _image.set(drawBoundingBox(_image.get(), detectedObject, classes[detectedObject.dClass() - 1], colors[detectedObject.dClass() - 1], hideScore));
        });
        return _image.get();
    }

    /**
     * Draw bounding box into image.
     *
     * @param image BufferedImage to draw box into.
     * @param detectedObject DetectedObject contains coordinates and class.
     * @param class_name String that represents the detection class.
     * @param color Color of the box.
     * @param hideScore Boolean for hiding the score of detection box.
     * @return Returns BufferedImage with bounding box.
     */
    public static BufferedImage drawBoundingBox(BufferedImage image, DetectedObject detectedObject, String class_name, Color color, boolean hideScore) {
        Graphics2D g2d = image.createGraphics();
        g2d.setColor(color);
        g2d.setStroke(new BasicStroke(3));
        // The score is already an integer percent, giving a label like "person: 87%". With
        // hideScore set, only the class name is shown.
        String text = class_name + (hideScore ? "" : ": " + detectedObject.dScore() + "%");
        // The label baseline sits 5 px above the top of the box, so a box near the top edge gets a
        // clipped label.
        g2d.drawString(text, detectedObject.minX(), detectedObject.minY() - 5);
        g2d.drawRect(detectedObject.minX(), detectedObject.minY(), detectedObject.getWidth(), detectedObject.getHeight());
        g2d.dispose();
        return image;
    }

    /**
     * Cut out detection box from BufferedImage.
     *
     * @param image BufferedImage image.
     * @param object DetectedObject, contains coordinates.
     * @return Returns cut out BufferedImage.
     */
    public static BufferedImage cutOutDetection(BufferedImage image, DetectedObject object) {
        // A box width or height of zero or less makes this constructor throw.
        BufferedImage b = new BufferedImage(object.getWidth(), object.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = b.createGraphics();
        // Drawing at the negated box corner moves that corner to (0,0), and the crop's size cuts
        // off everything past the box.
        g2d.drawImage(image, -(object.minX()), -(object.minY()), null);
        g2d.dispose();
        return b;
    }

    /**
     * Sort list of DetectedObject ascending to min x value.
     *
     * @param objects List of DetectedObject.
     * @return List of DetectedObject, sorted.
     */
    public static List<DetectedObject> sortList(List<DetectedObject> objects) {
        // This returns a new list. The sort is stable, so boxes with equal minX keep their model
        // order.
        return objects.stream().sorted(Comparator.comparingInt(DetectedObject::minX)).collect(Collectors.toList());
    }

    /**
     * Save BufferImage to file.
     *
     * @param image BufferImage to write out.
     * @param outputPath String containing path to save.
     * @param format String containing file format of the image.
     */
    public static void saveFile(BufferedImage image, String outputPath, String format) {
        try {
            File output = new File(outputPath);
            // With no writer for the format or the image, write returns false and saves nothing.
            if (!ImageIO.write(image, format, output)) {
                throw new IOException("No image writer for format " + format);
            }
        } catch (Exception e) {
            // Failures, a format with no writer included, are only printed and not rethrown, so
            // callers cannot tell whether the file was written.
            e.printStackTrace();
            System.out.println("[ERROR] Could not save image.");
        }
    }

}

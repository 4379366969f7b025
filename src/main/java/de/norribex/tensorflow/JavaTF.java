package de.norribex.tensorflow;

import de.norribex.tensorflow.models.BoundingBoxOptions;
import de.norribex.tensorflow.models.DetectedObject;
import de.norribex.tensorflow.models.GraphInputModel;
import de.norribex.tensorflow.utility.ImageUtils;
import de.norribex.tensorflow.utility.TensorUtils;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import org.tensorflow.SavedModelBundle;
import org.tensorflow.proto.framework.MetaGraphDef;

public class JavaTF {

    /**
     * Calculate object detection.
     *
     * @param image BufferedImage to run inference on.
     * @param savedModelBundle SavedModelBundle that contains the pre-trained model.
     * @param graphInputModel GraphInputModel, specifies tensor names.
     * @return List of DetectedObject, containing calculated coordinates of DetectedObject.
     */
    public static List<DetectedObject> javaTFInference(BufferedImage image, GraphInputModel graphInputModel, SavedModelBundle savedModelBundle) {
        // A new TensorUtils is bound to this one image. The returned detections are already sorted
        // by ascending minX.
        TensorUtils tensorUtils = new TensorUtils(savedModelBundle, graphInputModel, image);
        return tensorUtils.detectFromBufferedImage();
    }

    /**
     * Extract all detections from source image.
     *
     * @param image BufferedImage as source image.
     * @param objects List of DetectedObject, detection coordinates.
     * @return List of BufferedImage, containing all detections.
     */
    public static List<BufferedImage> cutOutDetections(BufferedImage image, List<DetectedObject> objects) {
        // There is one crop per detection, in the same order as objects, so result index i belongs
        // to objects index i.
        return objects.stream().map(detection -> ImageUtils.cutOutDetection(image, detection)).collect(Collectors.toList());
    }

    /**
     * Calculate result image with background and detection bounding boxes.
     *
     * @param image BufferedImage as background.
     * @param objects List of DetectedObject, detections bounding boxes.
     * @param boundingBoxOptions BoundingBoxOptions, specifies display options.
     * @return BufferedImage with bounding boxes of calculated detections.
     */
    public static BufferedImage getDetectionImage(BufferedImage image, List<DetectedObject> objects, BoundingBoxOptions boundingBoxOptions) {
        // Boxes are drawn onto the given image itself, and that same image is returned. Class ids
        // index the name and color arrays from 1, so index 0 holds class 1.
        return ImageUtils.boundingBox(image, objects, boundingBoxOptions.classNames(), boundingBoxOptions.classColors(), boundingBoxOptions.hideScore());
    }

    /**
     * Print tensor signature definitions of loaded model.
     *
     * @param bundle SavedModelBundle of the pre-trained model.
     */
    public static void getGraphTensorNames(SavedModelBundle bundle) {
        MetaGraphDef metaGraphDef = bundle.metaGraphDef();
        // The printed signature map lists the input and output names that a GraphInputModel needs.
        System.out.println(metaGraphDef.getSignatureDefMap());
    }

}

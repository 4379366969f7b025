package de.norribex.tensorflow.utility;

import de.norribex.tensorflow.models.DetectedObject;
import de.norribex.tensorflow.models.GraphInputModel;
import de.norribex.tensorflow.models.RawDetectedObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.SavedModelBundle;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.FloatNdArray;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TUint8;

/**
 * Instance of TensorUtils class handles the inference of one image.
 */
public class TensorUtils {

    private final SavedModelBundle model;
    private final GraphInputModel graphModel;
    private final BufferedImage image;

    /**
     * Constructor of TensorUtils.
     *
     * @param savedModelBundle SavedModelBundle of the model used for inference.
     * @param graphModel GraphModel contains tensor names.
     * @param bufferedImage BufferedImage image to run inference on.
     */
    public TensorUtils(SavedModelBundle savedModelBundle, GraphInputModel graphModel, BufferedImage bufferedImage) {
        this.model = savedModelBundle;
        this.graphModel = graphModel;
        this.image = bufferedImage;
    }

    //
    //
    // Public methods
    //
    //

    /**
     * Run inference of one image.
     * This method creates the image tensor, runs inference with the stored model.
     * Than it call methods to extract the needed data from the tensors.
     *
     * @return List of DetectedObjects, detected objects of the image.
     */
    public List<DetectedObject> detectFromBufferedImage() {
        // The input tensor and the output tensors are closed when their blocks end, also when a
        // step throws.
        try (Tensor tensor = makeImageTensor(image)) {
            List<Tensor> output = getObjectDetectionOutput(tensor);
            try {
                return ImageUtils.sortList(extractTensors(output));
            } finally {
                output.forEach(Tensor::close);
            }
        }
    }

    /**
     * Get detection output.
     * This method runs the inference of the image and returns the result tensors.
     *
     * @param input Tensor of source image
     * @return List of Tensors, result of detection.
     */
    public List<Tensor> getObjectDetectionOutput(Tensor input) {
        // The fetch order sets the order of the returned list: boxes, classes, scores, count.
        // extractTensors reads the outputs by that position.
        return model.session().runner()
                .feed(graphModel.inputTensorName(), input)
                .fetch(graphModel.outputDetectionBoxesName())
                .fetch(graphModel.outputDetectionClassesName())
                .fetch(graphModel.outputDetectionScoresName())
                .fetch(graphModel.outputNumDetectsName())
                .run();
    }

    /**
     * Extract float data from tensors.
     * This method extracts the number of detections, the detection boxes, scores and classes.
     * Than it calls the calculateBoundingBox method to recalculate the boxes into image sized coordinates.
     *
     * @param tensorList List of Tensors, result of detection.
     * @return List of DetectedObject, extracted data of detection tensors.
     */
    public List<DetectedObject> extractTensors(List<Tensor> tensorList) {
        // Any output count other than four yields an empty list instead of an exception.
        if (tensorList.size() == 4) {
            // Each output is cast to TFloat32, and an output of another type throws
            // ClassCastException.
            TFloat32 detectionBoxes = (TFloat32) tensorList.get(0);
            TFloat32 detectionClasses = (TFloat32) tensorList.get(1);
            TFloat32 detectionScores = (TFloat32) tensorList.get(2);
            TFloat32 numDetections = (TFloat32) tensorList.get(3);
            // The count is a float read at index 0 and truncated, so 100.0 becomes 100.
            int numDetects = (int) numDetections.getFloat(0);
            return calculateBoundingBox(numDetects, detectionBoxes, detectionScores, detectionClasses);
        } else {
            System.out.println("Something went wrong, tensors are missing!");
            return List.of();
        }
    }

    /**
     * Calculate final bounding boxes.
     * This method calculates the detection array and adds all objects above the hit threshold into an ArrayList.
     *
     * @param numDetects Number of detections.
     * @param detectionBoxes FloatNdArray contains raw data of calculated bounding boxes.
     * @param detectionScores FloatNdArray contains raw data of calculated detection scores.
     * @param detectionClasses FloatNdArray contains raw data of calculated detection classes.
     * @return List of DetectedObject, contains data of detections.
     */
    public List<DetectedObject> calculateBoundingBox(int numDetects, TFloat32 detectionBoxes, TFloat32 detectionScores, TFloat32 detectionClasses) {
        // A count of zero or less returns an immutable empty list. Otherwise the result is a
        // mutable ArrayList.
        if (numDetects > 0) {
            ArrayList<DetectedObject> boxArray = new ArrayList<>();
            for (RawDetectedObject rawDetectedObject : getBoxArray(numDetects, detectionBoxes, detectionScores, detectionClasses)) {
                boxArray.add(getDetectedObject(rawDetectedObject));
            }
            return boxArray;
        }
        return List.of();
    }


    /**
     * Scale a raw detection to image coordinates.
     * The raw box is laid out as [minY, minX, maxY, maxX], normalized to the image size.
     */
    public DetectedObject getDetectedObject(RawDetectedObject rawDetectedObject) {
        // Coordinates are fractions of the image size. For a 640x480 image and box [0.25, 0.1,
        // 0.75, 0.5], this gives minY=120, minX=64, maxY=360, maxX=320.
        int maxX = Math.round(rawDetectedObject.detectionBox().getFloat(3) * image.getWidth());
        int maxY = Math.round(rawDetectedObject.detectionBox().getFloat(2) * image.getHeight());
        int minX = Math.round(rawDetectedObject.detectionBox().getFloat(1) * image.getWidth());
        int minY = Math.round(rawDetectedObject.detectionBox().getFloat(0) * image.getHeight());
        // The class is truncated to int (1.0 becomes 1), and the score becomes a rounded percent
        // (0.873 becomes 87).
        return new DetectedObject(minX, minY, maxX, maxY, (int) rawDetectedObject.detectionClass(), Math.round(rawDetectedObject.detectionScore() * 100));
    }

    /**
     * Collect raw detections whose score is above the hit threshold.
     */
    public ArrayList<RawDetectedObject> getBoxArray(int numDetects, TFloat32 detectionBoxes, TFloat32 detectionScores, TFloat32 detectionClasses) {
        ArrayList<RawDetectedObject> boxArray = new ArrayList<>();
        for (int n = 0; n < numDetects; n++) {
            // Index 0 is the single batch entry, and n walks the detections in model order.
            FloatNdArray detectionBox = detectionBoxes.get(0, n);
            float detectionScore = detectionScores.getFloat(0, n);
            float detectionClass = detectionClasses.getFloat(0, n);
            RawDetectedObject object = new RawDetectedObject(detectionBox, detectionScore, detectionClass);
            // The comparison is strict, so a score equal to hitThreshold is dropped. A null
            // hitThreshold throws NullPointerException on unboxing.
            if (detectionScore > graphModel.hitThreshold()) {
                boxArray.add(object);
            }
        }
        return boxArray;
    }

    /**
     * Make tensor of BufferedImage image.
     *
     * @param img BufferedImage image to build tensor of.
     * @return Tensor of image.
     */
    public Tensor makeImageTensor(BufferedImage img) {
        final long BATCH_SIZE = 1;
        final long CHANNELS = 3;

        // Indexed, binary and gray types lack three color bytes per pixel, so they are redrawn
        // into a 3-byte BGR image first.
        if (img.getType() == BufferedImage.TYPE_BYTE_INDEXED || img.getType() == BufferedImage.TYPE_BYTE_BINARY ||
                img.getType() == BufferedImage.TYPE_BYTE_GRAY || img.getType() == BufferedImage.TYPE_USHORT_GRAY) {
            BufferedImage bgr = new BufferedImage(img.getWidth(), img.getHeight(),
                    BufferedImage.TYPE_3BYTE_BGR);
            bgr.getGraphics().drawImage(img, 0, 0, null);
            img = bgr;
        }

        // Any other type is redrawn as 3-byte BGR, so the raster holds interleaved B, G, R bytes.
        if (img.getType() != BufferedImage.TYPE_3BYTE_BGR) {
            img = convertBufferedImage(img);
        }

        // getData returns a copy of the raster, so the swap below never alters the caller's image.
        // Its length is height*width*3, which matches the tensor shape.
        byte[] data = ((DataBufferByte) img.getData().getDataBuffer()).getData();
        bgr2rgb(data);
        // For a 640x480 image, the shape is [1, 480, 640, 3].
        final long[] shape = new long[]{BATCH_SIZE, img.getHeight(), img.getWidth(), CHANNELS};

        return Tensor.of(TUint8.class, Shape.of(shape), DataBuffers.of(data));
    }

    /**
     * Converts bufferred image to type used by object detection
     *
     * @param original unconverted bufferred image
     * @return a new bufferred image of type TYPE_3BYTE_BGR
     */
    public static BufferedImage convertBufferedImage(BufferedImage original) {
        BufferedImage newRGB = new BufferedImage(original.getWidth(), original.getHeight(),
                BufferedImage.TYPE_3BYTE_BGR);
        newRGB.createGraphics().drawImage(original, 0, 0, original.getWidth(), original.getHeight(), null);
        return newRGB;
    }

    /**
     * Converts the channel order from BGR to RGB.
     *
     * @param data image data in byte array
     */
    public void bgr2rgb(byte[] data) {
        // This swaps bytes 0 and 2 of each pixel in place, so B,G,R [10, 20, 30] becomes [30, 20,
        // 10].
        for (int i = 0; i < data.length; i += 3) {
            byte tmp = data[i];
            data[i] = data[i + 2];
            data[i + 2] = tmp;
        }
    }

}

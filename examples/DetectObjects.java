/*
 * Runs object detection from the command line on one image with a SavedModel. ModelLoader loads
 * the model, and the tensor names of its serving_default signature go into a GraphInputModel with
 * a hit threshold of 0.5. JavaTF then runs inference and returns DetectedObjects, each printed
 * with its label. The crops are cut out before the boxes are drawn. The boxed image and one PNG
 * per crop are then written into the output folder.
 */
import de.norribex.tensorflow.JavaTF;
import de.norribex.tensorflow.models.BoundingBoxOptions;
import de.norribex.tensorflow.models.DetectedObject;
import de.norribex.tensorflow.models.GraphInputModel;
import de.norribex.tensorflow.utility.ImageUtils;
import de.norribex.tensorflow.utility.ModelLoader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.tensorflow.SavedModelBundle;
import org.tensorflow.proto.framework.SignatureDef;

/**
 * Example: detect objects in an image, print them, and save the image with its boxes and each
 * detection cut out. README.md shows how to run it.
 */
public class DetectObjects {

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.out.println("Usage: DetectObjects <models folder> <model name> <model version> <image> <output folder> <labels, class 1 first>");
            return;
        }
        // The false flag hides the GPU: ModelLoaderTest shows that its ConfigProto then sets the
        // GPU device count to 0.
        ModelLoader modelLoader = new ModelLoader(args[0], File.separator, false);
        SavedModelBundle bundle = modelLoader.getBundle(args[1], args[2]);
        // Prints the signature and its tensor names to System.out; the return value is not used.
        JavaTF.getGraphTensorNames(bundle);

        // Each OrThrow lookup throws if the model lacks that signature key or tensor name.
        SignatureDef signature = bundle.metaGraphDef().getSignatureDefOrThrow("serving_default");
        GraphInputModel graphInputModel = new GraphInputModel(signature.getInputsOrThrow("input_tensor").getName(),
                signature.getOutputsOrThrow("detection_boxes").getName(),
                signature.getOutputsOrThrow("detection_classes").getName(),
                signature.getOutputsOrThrow("detection_scores").getName(),
                signature.getOutputsOrThrow("num_detections").getName(),
                0.5f);

        BufferedImage image = ImageIO.read(new File(args[3]));
        List<DetectedObject> objects = JavaTF.javaTFInference(image, graphInputModel, bundle);
        String[] labels = args[5].split(",");
        // Classes start at 1, so class 2 prints labels[1], the second comma-separated label.
        objects.forEach(object -> System.out.println(labels[object.dClass() - 1] + ": " + object));

        // Cut out first: getDetectionImage draws into the image itself.
        List<BufferedImage> crops = JavaTF.cutOutDetections(image, objects);
        Color[] colors = new Color[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Hues i/n spread the box colors evenly around the color wheel: with three labels the
            // hues 0, 1/3 and 2/3 give red, green and blue. colors[i] belongs to labels[i].
            colors[i] = Color.getHSBColor((float) i / labels.length, 1f, 1f);
        }
        new File(args[4]).mkdirs();
        ImageUtils.saveFile(JavaTF.getDetectionImage(image, objects, new BoundingBoxOptions(labels, colors, false)),
                args[4] + File.separator + "detections.png", "png");
        for (int i = 0; i < crops.size(); i++) {
            // Crop i belongs to objects.get(i), because cutOutDetections keeps the order of the
            // list (JavaTFTest checks this).
            ImageUtils.saveFile(crops.get(i), args[4] + File.separator + "detection_" + i + "_" + labels[objects.get(i).dClass() - 1] + ".png", "png");
        }
        bundle.close();
    }
}

/*
 * Tests JavaTF and TensorUtils against the "shapes" model and the green-L-and-red-rectangle image
 * from Fixtures. The model is exported and loaded once before all tests and closed after them, so
 * every test shares one bundle. The tests run only on amd64. They cover detection results and
 * their order, the strict hit threshold, the closing of output tensors, cropping, box colors per
 * class and the printed signature.
 */
package de.norribex.tensorflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norribex.tensorflow.models.BoundingBoxOptions;
import de.norribex.tensorflow.models.DetectedObject;
import de.norribex.tensorflow.models.GraphInputModel;
import de.norribex.tensorflow.utility.ModelLoader;
import de.norribex.tensorflow.utility.TensorUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Tensor;

@EnabledOnOs(architectures = "amd64")
class JavaTFTest {

    private static SavedModelBundle bundle;

    @BeforeAll
    static void load() throws Exception {
        Fixtures.export();
        // Loads target/models/shapes_1/ with "/" as the separator and without the GPU.
        bundle = new ModelLoader(Fixtures.FOLDER, "/", false).getBundle(Fixtures.NAME, Fixtures.VERSION);
    }

    @AfterAll
    static void close() {
        bundle.close();
    }

    /**
     * Builds a fresh GraphInputModel on each call, so every test picks its own threshold.
     */
    private static List<DetectedObject> detect(BufferedImage image, float hitThreshold) {
        return JavaTF.javaTFInference(image, Fixtures.graphInputModel(bundle, hitThreshold), bundle);
    }

    @Test
    void detectsShapesSortedByMinXAndDropsTheAbsentClass() {
        // The model gives red (class 1) before green (class 2); blue is absent and scores 0.
        assertEquals(List.of(new DetectedObject(10, 10, 30, 30, 2, 75), new DetectedObject(50, 20, 90, 50, 1, 100)),
                detect(Fixtures.shapes(), 0.5f));
    }

    @Test
    void closesTheOutputTensorsOfADetection() {
        List<Tensor> outputs = new ArrayList<>();
        // The anonymous subclass keeps the tensors that super returns and hands back the same
        // list, so detection goes on with those tensors.
        new TensorUtils(bundle, Fixtures.graphInputModel(bundle, 0.5f), Fixtures.shapes()) {
            @Override
            public List<Tensor> getObjectDetectionOutput(Tensor input) {
                outputs.addAll(super.getObjectDetectionOutput(input));
                return outputs;
            }
        }.detectFromBufferedImage();
        // There are four outputs: boxes, classes, scores and the detection count.
        assertEquals(4, outputs.size());
        // numBytes throws IllegalStateException on each tensor, which shows every output was
        // closed after use.
        outputs.forEach(output -> assertThrows(IllegalStateException.class, output::numBytes));
    }

    @Test
    void scoreEqualToHitThresholdIsDropped() {
        // Green scores exactly 0.75 and is dropped, so a score must exceed the threshold to count.
        assertEquals(List.of(new DetectedObject(50, 20, 90, 50, 1, 100)), detect(Fixtures.shapes(), 0.75f));
    }

    @Test
    void cutsOutEachDetectionInOrder() {
        BufferedImage image = Fixtures.shapes();
        List<BufferedImage> crops = JavaTF.cutOutDetections(image, detect(image, 0.5f));
        assertEquals(2, crops.size());
        // Crop sizes equal the box width and height: 20x20 and 40x30.
        assertEquals(List.of(20, 20, 40, 30), List.of(crops.get(0).getWidth(), crops.get(0).getHeight(), crops.get(1).getWidth(), crops.get(1).getHeight()));
        assertEquals(Color.GREEN.getRGB(), crops.get(0).getRGB(5, 5));
        // Crop point (15,15) maps to image point (25,25), inside the black corner of the L.
        assertEquals(Color.BLACK.getRGB(), crops.get(0).getRGB(15, 15));
        assertEquals(Color.RED.getRGB(), crops.get(1).getRGB(0, 0));
        // The corners (0,0) and (39,29) map to (50,20) and (89,49), so a crop runs from min up to
        // max minus one.
        assertEquals(Color.RED.getRGB(), crops.get(1).getRGB(39, 29));
    }

    @Test
    void drawsEachBoxInItsClassColor() {
        BufferedImage image = Fixtures.shapes();
        BoundingBoxOptions options = new BoundingBoxOptions(new String[]{"red", "green", "blue"},
                new Color[]{Color.YELLOW, Color.CYAN, Color.MAGENTA}, false);
        BufferedImage drawn = JavaTF.getDetectionImage(image, detect(image, 0.5f), options);
        // Left edges: the red rectangle is class 1, the green L class 2.
        assertEquals(Color.YELLOW.getRGB(), drawn.getRGB(50, 35));
        // Point (10,20) lies on the left edge of the green L, class 2, which uses colors[1], cyan.
        assertEquals(Color.CYAN.getRGB(), drawn.getRGB(10, 20));
        // Point (70,35) lies inside the red rectangle and stays red, so only the outline is drawn.
        assertEquals(Color.RED.getRGB(), drawn.getRGB(70, 35));
    }

    @Test
    void printsTheSignatureWithItsTensorNames() {
        String printed = Fixtures.printed(() -> JavaTF.getGraphTensorNames(bundle));
        GraphInputModel names = Fixtures.graphInputModel(bundle, 0.5f);
        // The list holds both the signature keys and the graph tensor names that the keys resolve
        // to.
        for (String name : List.of("serving_default", "input_tensor", "detection_boxes", "num_detections",
                names.inputTensorName(), names.outputDetectionBoxesName(), names.outputNumDetectsName())) {
            assertTrue(printed.contains(name), name);
        }
    }
}

package de.norribex.tensorflow;

import de.norribex.tensorflow.models.GraphInputModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.Signature;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.op.core.Stack;
import org.tensorflow.proto.framework.SignatureDef;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TUint8;

/**
 * What the tests share: a small SavedModel, an image for it, and the printed output of a call.
 */
public final class Fixtures {

    public static final String FOLDER = "target/models";
    public static final String NAME = "shapes";
    public static final String VERSION = "1";

    private Fixtures() {
    }

    /**
     * Export the model to target/models/shapes_1/. For each color channel it detects the box of the
     * pixels brighter than 127: classes 1 to 3 for red, green and blue, the score as the part of the
     * box that is filled, and always three detections.
     */
    public static void export() throws IOException {
        try (Graph graph = new Graph(); Session session = new Session(graph)) {
            Ops tf = Ops.create(graph);
            Placeholder<TUint8> image = tf.placeholder(TUint8.class, Placeholder.shape(Shape.of(1, -1, -1, 3)));
            Operand<TFloat32> bright = tf.dtypes.cast(tf.math.greater(tf.dtypes.cast(image, TFloat32.class), tf.constant(127f)), TFloat32.class);
            Operand<TFloat32> size = tf.dtypes.cast(tf.shape(image), TFloat32.class);
            Operand<TFloat32> height = tf.gather(size, tf.constant(1), tf.constant(0));
            Operand<TFloat32> width = tf.gather(size, tf.constant(2), tf.constant(0));
            List<Operand<TFloat32>> y = extent(tf, tf.reduceMax(bright, tf.constant(2)), height);
            List<Operand<TFloat32>> x = extent(tf, tf.reduceMax(bright, tf.constant(1)), width);
            Operand<TFloat32> area = tf.math.mul(tf.math.mul(tf.math.sub(y.get(1), y.get(0)), height),
                    tf.math.mul(tf.math.sub(x.get(1), x.get(0)), width));
            Operand<TFloat32> scores = tf.math.divNoNan(tf.reduceSum(bright, tf.constant(new int[]{1, 2})), area);
            Operand<TFloat32> boxes = tf.stack(List.of(y.get(0), x.get(0), y.get(1), x.get(1)), Stack.axis(2L));
            SavedModelBundle.exporter(FOLDER + "/" + NAME + "_" + VERSION).withSession(session)
                    .withSignature(Signature.builder().key("serving_default")
                            .input("input_tensor", image)
                            .output("detection_boxes", boxes)
                            .output("detection_classes", tf.constant(new float[][]{{1f, 2f, 3f}}))
                            .output("detection_scores", scores)
                            .output("num_detections", tf.constant(new float[]{3f}))
                            .build())
                    .export();
        }
    }

    /**
     * Normalised low and high edge, each of shape [1, 3], of the lines that hold a bright pixel.
     * A channel without one gets a low edge of 1 and a high edge of 0.
     */
    private static List<Operand<TFloat32>> extent(Ops tf, Operand<TFloat32> lines, Operand<TFloat32> length) {
        Operand<TFloat32> index = tf.reshape(tf.range(tf.constant(0f), length, tf.constant(1f)), tf.constant(new int[]{1, -1, 1}));
        Operand<TFloat32> low = tf.math.sub(length, tf.reduceMax(tf.math.mul(lines, tf.math.sub(length, index)), tf.constant(1)));
        Operand<TFloat32> high = tf.reduceMax(tf.math.mul(lines, tf.math.add(index, tf.constant(1f))), tf.constant(1));
        return List.of(tf.math.div(low, length), tf.math.div(high, length));
    }

    /**
     * Tensor names of the serving_default signature, as a caller fills them in.
     */
    public static GraphInputModel graphInputModel(SavedModelBundle bundle, float hitThreshold) {
        SignatureDef signature = bundle.metaGraphDef().getSignatureDefOrThrow("serving_default");
        return new GraphInputModel(signature.getInputsOrThrow("input_tensor").getName(),
                signature.getOutputsOrThrow("detection_boxes").getName(),
                signature.getOutputsOrThrow("detection_classes").getName(),
                signature.getOutputsOrThrow("detection_scores").getName(),
                signature.getOutputsOrThrow("num_detections").getName(),
                hitThreshold);
    }

    /**
     * A black 100x60 image with a green L in the box (10,10)-(30,30), three quarters filled, and a
     * red rectangle (50,20)-(90,50). It holds no blue.
     */
    public static BufferedImage shapes() {
        BufferedImage image = new BufferedImage(100, 60, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2d = image.createGraphics();
        g2d.setColor(Color.GREEN);
        g2d.fillRect(10, 10, 20, 20);
        g2d.setColor(Color.BLACK);
        g2d.fillRect(20, 20, 10, 10);
        g2d.setColor(Color.RED);
        g2d.fillRect(50, 20, 40, 30);
        g2d.dispose();
        return image;
    }

    /**
     * What the call prints to System.out.
     */
    public static String printed(Runnable call) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            call.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}

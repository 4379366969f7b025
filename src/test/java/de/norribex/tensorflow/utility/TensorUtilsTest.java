/*
 * Tests TensorUtils without a model. makeImageTensor turns an image into a [1, height, width, 3]
 * tensor of RGB bytes, whose raw data is read back here. extractTensors gives no detections for an
 * empty output list.
 */
package de.norribex.tensorflow.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;

class TensorUtilsTest {

    /**
     * Built with nulls; only makeImageTensor and extractTensors are called on it.
     */
    private final TensorUtils tensorUtils = new TensorUtils(null, null, null);

    private byte[] tensorBytes(BufferedImage image) {
        // try-with-resources closes the tensor once its bytes are copied out.
        try (Tensor tensor = tensorUtils.makeImageTensor(image)) {
            assertEquals(Shape.of(1, image.getHeight(), image.getWidth(), 3), tensor.shape());
            byte[] bytes = new byte[(int) tensor.numBytes()];
            tensor.asRawTensor().data().read(bytes);
            return bytes;
        }
    }

    @Test
    @EnabledOnOs(architectures = "amd64")
    void imageTensorHoldsRgbBytesOfGrayAndOtherColorImages() {
        BufferedImage gray = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
        gray.getRaster().setSample(0, 0, 0, 255);
        // A white gray pixel becomes three 255 bytes and a black one three zeros; the next line
        // checks that the source is left unchanged.
        assertArrayEquals(new byte[]{(byte) 255, (byte) 255, (byte) 255, 0, 0, 0}, tensorBytes(gray));
        assertEquals(255, gray.getRaster().getSample(0, 0, 0));

        BufferedImage argb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        argb.setRGB(0, 0, 0xFF0A141E);
        argb.setRGB(1, 0, 0xFF28323C);
        // 0xFF0A141E gives red 0x0A=10, green 0x14=20 and blue 0x1E=30. The bytes come in RGB
        // order with alpha dropped.
        assertArrayEquals(new byte[]{10, 20, 30, 40, 50, 60}, tensorBytes(argb));
        assertEquals(0xFF0A141E, argb.getRGB(0, 0));
    }

    @Test
    void otherThanFourOutputsGiveNoDetections() {
        assertTrue(tensorUtils.extractTensors(List.of()).isEmpty());
    }
}

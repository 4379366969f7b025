/*
 * Checks ImageUtils.saveFile in a JUnit temporary folder. A saved PNG reads back with the original
 * width and red pixels. A path whose folder does not exist makes saveFile print an error to
 * System.out instead of throwing.
 */
package de.norribex.tensorflow.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norribex.tensorflow.Fixtures;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilsTest {

    @Test
    void savedFileReadsBack(@TempDir Path folder) throws Exception {
        File file = folder.resolve("shapes.png").toFile();
        ImageUtils.saveFile(Fixtures.shapes(), file.getPath(), "png");
        BufferedImage read = ImageIO.read(file);
        assertEquals(100, read.getWidth());
        // Point (60,30) lies inside the red rectangle (50,20)-(90,50).
        assertEquals(Color.RED.getRGB(), read.getRGB(60, 30));
    }

    @Test
    void unwritablePathPrintsTheErrorInsteadOfThrowing(@TempDir Path folder) {
        // The "missing" folder is never created, so the write cannot succeed.
        String path = folder.resolve("missing").resolve("shapes.png").toString();
        String printed = Fixtures.printed(() -> ImageUtils.saveFile(Fixtures.shapes(), path, "png"));
        assertTrue(printed.contains("[ERROR] Could not save image."));
    }
}

/*
 * Tests ModelLoader. Model names and paths are built from name and version. The ConfigProto
 * depends on the GPU flag. On amd64, a bundle is loaded once and then served again from the
 * loader's cache.
 */
package de.norribex.tensorflow.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norribex.tensorflow.Fixtures;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.proto.framework.ConfigProto;

class ModelLoaderTest {

    @Test
    void buildsNameAndPathFromNameThenVersion() {
        ModelLoader loader = new ModelLoader("models", "/", false);
        assertEquals("ssd_1", loader.getModelName("ssd", "1"));
        // Name then version joined by "_", then the path is built as folder, separator, name,
        // separator: "models/ssd_1/".
        assertEquals("models/ssd_1/", loader.getModelPath("ssd", "1"));
    }

    @Test
    void configProtoHidesTheGpuOrLetsItsMemoryGrow() {
        ConfigProto cpu = new ModelLoader("models", "/", false).getConfigProto();
        assertTrue(cpu.getAllowSoftPlacement());
        // Without the GPU flag the GPU device count is 0, which hides it; soft placement lets
        // operations fall back to another device.
        assertEquals(Map.of("GPU", 0), cpu.getDeviceCountMap());
        ConfigProto gpu = new ModelLoader("models", "/", true).getConfigProto();
        assertTrue(gpu.getAllowSoftPlacement());
        assertTrue(gpu.getGpuOptions().getAllowGrowth());
        // With the flag, GPU memory may grow and no device count is set.
        assertTrue(gpu.getDeviceCountMap().isEmpty());
    }

    @Test
    @EnabledOnOs(architectures = "amd64")
    void loadsABundleOnceAndThenServesItFromTheCache() throws Exception {
        // The test exports the model itself, so it does not depend on JavaTFTest having run first.
        Fixtures.export();
        ModelLoader loader = new ModelLoader(Fixtures.FOLDER, "/", false);
        assertFalse(loader.isBundleAdded(Fixtures.NAME, Fixtures.VERSION));
        try (SavedModelBundle bundle = loader.getBundle(Fixtures.NAME, Fixtures.VERSION)) {
            assertTrue(loader.isBundleAdded(Fixtures.NAME, Fixtures.VERSION));
            assertTrue(bundle.metaGraphDef().containsSignatureDef("serving_default"));
            // A second getBundle returns the same instance, not a new load.
            assertSame(bundle, loader.getBundle(Fixtures.NAME, Fixtures.VERSION));
        }
    }
}

package de.norribex.tensorflow.utility;

import java.util.HashMap;
import java.util.Map;

import org.tensorflow.SavedModelBundle;
import org.tensorflow.proto.framework.ConfigProto;
import org.tensorflow.proto.framework.GPUOptions;

/**
 * Class for multi model tensorflow objects.
 */
public class ModelLoader {

    /**
     * This caches loaded bundles by getModelName, so each name and version is loaded at most once
     * per loader.
     */
    private final Map<String, SavedModelBundle> savedModelBundleList = new HashMap<>();
    private final String modelPath;
    private final String pathDelimiter;
    private final boolean useGPU;

    /**
     * Constructor of ModelLoader.
     * @param modelPath String that contains path to the model directory.
     */
    public ModelLoader(String modelPath, String pathDelimiter, boolean useGPU) {
        this.modelPath = modelPath;
        this.pathDelimiter = pathDelimiter;
        this.useGPU = useGPU;
    }

    //
    //
    // Public methods
    //
    //

    /**
     * Get SavedModelBundle of the ModelLoader.
     *
     * @return SavedModelBundle of the ModelLoader.
     */
    public SavedModelBundle getBundle(String modelName, String modelVersion) {
        // The check, put and get all build the key through the same getModelName call, so the
        // lookups agree.
        if (!isBundleAdded(modelName, modelVersion)) {
            savedModelBundleList.put(getModelName(modelName,modelVersion), loadBundle(getModelPath(modelName,modelVersion)));
        }
        return savedModelBundleList.get(getModelName(modelName,modelVersion));
    }

    /**
     * Check whether the bundle for the given model name and version is already loaded.
     */
    public boolean isBundleAdded(String modelName, String modelVersion) {
        return savedModelBundleList.containsKey(getModelName(modelName,modelVersion));
    }

    /**
     * Load SavedModelBundle.
     * This method loads the SavedModelBundle from the given model path and returns it.
     *
     * @return SavedModelBundle containing the loaded model
     */
    public SavedModelBundle loadBundle(String modelPath) {
        // The "serve" tag must match a tag set saved with the model, or loading fails.
        return SavedModelBundle.loader(modelPath).withTags("serve").withConfigProto(getConfigProto()).load();
    }

    /**
     * Get ConfigProto of the ModelLoader.
     * This method loads the configProto depending on the stored useGPU value.
     * If useGPU is false the GPU wont be used.
     *
     * @return ConfigProto of the ModelLoader.
     */
    public ConfigProto getConfigProto() {
        if (!useGPU) {
            // A GPU count of 0 hides all GPUs. Soft placement lets ops run on another available
            // device when the requested one has no kernel for them.
            return ConfigProto.newBuilder()
                    .setAllowSoftPlacement(true)
                    .putDeviceCount("GPU", 0)
                    .build();
        }
        return ConfigProto.newBuilder()
                .setAllowSoftPlacement(true)
                .setGpuOptions(GPUOptions.newBuilder().setAllowGrowth(true).build())
                .build();
    }

    public String getModelName(String modelName, String modelVersion) {
        return modelName + "_" + modelVersion;
    }

    public String getModelPath(String modelName, String modelVersion) {
        // For modelPath "models", delimiter "/", name "ssd" and version "1", this gives
        // "models/ssd_1/".
        return modelPath + pathDelimiter + modelName + "_" + modelVersion + pathDelimiter;
    }

}

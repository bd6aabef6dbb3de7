/*
 * Runs the app's normal start with the image library set up for the JVM. SoLoader is put in test
 * mode before super.onCreate initializes Fresco; Fresco is then shut down and initialized again
 * with native code disabled.
 */
package com.wellaren;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;
import com.wellaren.context.ApplicationContext;

/**
 * The application under Robolectric (robolectric.properties names it). The JVM has none of the
 * image library's native libraries: the library loads none and keeps its images in Java memory.
 */
public class TestApplication extends ApplicationContext {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
    }
}

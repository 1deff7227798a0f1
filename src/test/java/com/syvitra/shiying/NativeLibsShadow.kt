/*
 * Replaces Application.onCreate under Robolectric so App startup finds a native library directory.
 */
package com.syvitra.shiying

import android.app.Application
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * The host's part of installing the app: Android puts the libraries' native files in
 * applicationInfo.nativeLibraryDir, Robolectric leaves it null. This points it at stubs/ before
 * App.onCreate goes on to Engine.initAsync.
 */
@Implements(Application::class)
class NativeLibsShadow : ShadowApplication() {
    @RealObject lateinit var app: Application

    @Implementation
    protected fun onCreate() {
        // The relative path resolves against the JVM's working directory, so the tests must run
        // from the folder holding stubs.
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    }
}

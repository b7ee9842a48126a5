package com.quatato.android.orchestration

import com.quatato.android.orchestration.util.androidExtension
import java.io.File
import java.util.concurrent.Callable
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty

/**
 * Reads the Android extension's boot class path when called, not when the plugin is applied.
 */
internal class BootClassPathCallable(private val project: Project,
                                     pluginBuildDir: DirectoryProperty) : Callable<List<File>> {
    /**
     * With no Android extension on the project this gives an empty list rather than failing.
     */
    override fun call(): List<File> = project.androidExtension?.bootClasspath.orEmpty()
}

/*
 * Holds the class-processing settings as lazy Gradle properties created through the given
 * ObjectFactory, so a build script can set them before they are read. Only the log file has a
 * default: classProcessing.log under the plugin's build directory.
 */
package com.quatato.android.orchestration.api.classprocessing

import java.io.File
import org.gradle.api.JavaVersion
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property

/**
 * The "quatato.classProcessing" extension: what the AspectJ transform weaves and how.
 */
open class ClassProcessingModel(objects: ObjectFactory, pluginBuildDir: DirectoryProperty) {
    val androidBootClassPath: ListProperty<File> = objects.listProperty(File::class.java)
    val processMainConfiguration: Property<Boolean> = objects.property(Boolean::class.java)
    val processTestConfiguration: Property<Boolean> = objects.property(Boolean::class.java)
    /**
     * The transformer test expects each entry to become a JVM system property of the same name.
     */
    val classProcessingProperties: MapProperty<String, String> =
            objects.mapProperty(String::class.java, String::class.java)
    val javaOutputTarget: Property<JavaVersion> = objects.property(JavaVersion::class.java)
    val javaSourceTarget: Property<JavaVersion> = objects.property(JavaVersion::class.java)
    val logfile: RegularFileProperty = objects.fileProperty()
            .convention(pluginBuildDir.file("classProcessing.log"))
}

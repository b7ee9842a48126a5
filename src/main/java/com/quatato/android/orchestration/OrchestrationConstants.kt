/*
 * Holds the plugin's own version, the oldest Gradle version it accepts, and the dependency
 * notations and repository address it adds to projects it configures.
 */
package com.quatato.android.orchestration

import java.net.URI

import org.gradle.util.GradleVersion

object OrchestrationConstants {
    const val PLUGIN_VERSION = "4.0.0"
    internal val PLUGIN_GRADLE_VERSION = GradleVersion.version("5.6.4")
    const val ANDROID_ASPECTS_DEPENDENCY_NOTATION = "com.quatato.android:android-aspects:3.0.0"
    internal val ANDROID_ASPECTS_REPOSITORY = URI("https://repo.example/public/repositories/test-repo")
    const val ASPECTJ_RUNTIME_DEPENDENCY_NOTATION = "org.aspectj:aspectjrt:1.9.7.M1"
    const val PLUGIN_NAME = "Quatato Orchestration"
}

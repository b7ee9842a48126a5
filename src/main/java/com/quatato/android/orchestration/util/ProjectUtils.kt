@file:JvmName("ProjectUtils")

package com.quatato.android.orchestration.util

import com.android.build.gradle.BaseExtension
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware

/**
 * findByType gives null when no plugin has added a BaseExtension, so callers must handle that
 * case.
 */
val Project.androidExtension: BaseExtension?
    get() = extensions.findByType(BaseExtension::class.java)

/**
 * True when the Android application plugin is applied.
 */
val Project.androidPluginApplied: Boolean
    get() = plugins.hasPlugin("com.android.application")

/**
 * The extension of that name nested under the "quatato" extension.
 */
fun Project.getNestedExtension(name: String): Any =
        (extensions.getByName("quatato") as ExtensionAware).extensions.getByName(name)

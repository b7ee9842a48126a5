package com.quatato.android.orchestration.api.resources

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory

/**
 * The "quatato.resources" extension; it has no settings yet.
 */
open class ResourceModel(objects: ObjectFactory, pluginBuildDir: DirectoryProperty)

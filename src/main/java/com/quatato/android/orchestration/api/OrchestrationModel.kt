package com.quatato.android.orchestration.api

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * The "quatato" extension; [enabled] unset counts as true.
 */
open class OrchestrationModel(objects: ObjectFactory) {
    /**
     * Has no convention, so it stays unset until the build script sets it.
     */
    val enabled: Property<Boolean> = objects.property(Boolean::class.java)
}

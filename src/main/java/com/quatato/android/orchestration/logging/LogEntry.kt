/*
 * Log messages as enums behind one interface, so a logger can take any of them; each {} is filled,
 * in order, from the caller's arguments.
 */
package com.quatato.android.orchestration.logging

/**
 * A log message; "{}" stands for each argument the caller passes.
 */
interface LogEntry {
    val message: String
}

enum class PluginLogEntry(override val message: String) : LogEntry {
    VersionMessage("Quatato Orchestration {}"),
    Applied("Quatato Orchestration applied to project {}."),
    AppliedExtension("Quatato Orchestration extension added."),
    GradleExtensionAwareNull("The quatato extension is not ExtensionAware."),
    /**
     * The first placeholder is the running Gradle version, the second the lowest supported one.
     */
    InvalidGradleVersion("Gradle {} is not supported, {} or newer is required."),
    AndroidNotApplied("The Android application plugin is not applied."),
    AndroidExtensionNotFound("The android extension was not found."),
    AspectJTransformAdded("AspectJ transform registered.")
}

enum class AspectJTransformerEntry(override val message: String) : LogEntry {
    NoInputs("No inputs to transform."),
    OutputProviderNull("The transform has no output provider."),
    /**
     * With orchestration off, the transformer test expects output classes byte-identical to the
     * inputs.
     */
    EnableOrchestrationFalse("Quatato Orchestration is disabled, classes are copied unchanged."),
    NullReferences("The transform inputs are null."),
    /**
     * TransformErrorPathTest matches this text as the prefix of the exception for an empty quatato
     * configuration.
     */
    NullAspectsFile("No android-aspects file was found in the quatato configuration."),
    NullAndroidBootClassPath("The Android boot class path is not set."),
    NullLogFile("The class processing log file is not set.")
}

enum class ClassFileProcessingEntry(override val message: String) : LogEntry {
    SetSystemProperty("System property {} set to {}.")
}

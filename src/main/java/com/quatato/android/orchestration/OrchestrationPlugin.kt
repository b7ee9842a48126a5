/*
 * Configures an Android project for AspectJ weaving when the plugin is applied. apply runs a fixed
 * sequence: it logs the version, fails the build early if Gradle is too old or the Android plugin
 * is missing, adds two Maven repositories, creates the "quatato" configuration, builds the
 * "quatato" extension with nested "classProcessing" and "resources" extensions, adds the AspectJ
 * runtime and registers AspectJTransformer. The order matters because the transformer is handed
 * the configuration and looks up the "classProcessing" extension by name, so both must exist
 * before configureTransformers runs.
 */
package com.quatato.android.orchestration

import com.quatato.android.orchestration.api.OrchestrationModel
import com.quatato.android.orchestration.api.classprocessing.ClassProcessingModel
import com.quatato.android.orchestration.api.resources.ResourceModel
import com.quatato.android.orchestration.logging.PluginLogEntry
import com.quatato.android.orchestration.transformation.AspectJTransformer
import com.quatato.android.orchestration.util.androidExtension
import com.quatato.android.orchestration.util.androidPluginApplied
import com.quatato.android.orchestration.util.getNestedExtension

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.file.FileCollection
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.JavaPlugin
import org.gradle.util.GradleVersion

class OrchestrationPlugin : Plugin<Project> {
    /**
     * Named after the runtime class, so log output is tagged with this plugin's class.
     */
    private val log: Logger = Logging.getLogger(this.javaClass)
    override fun apply(target: Project) {
        log.info(PluginLogEntry.VersionMessage.message, OrchestrationConstants.PLUGIN_VERSION)
        // Both checks come before anything is added to the project, so a rejected build leaves no
        // repositories, configurations or extensions behind.
        checkGradleVersion()
        checkForAndroidPlugin(target)
        createQuatatoMavenRepository(target)
        createAspectJMilestoneMavenRepository(target)
        val quatatoDependencyConfiguration = createQuatatoConfiguration(target)
        val extension = configureExtension(target, quatatoDependencyConfiguration)
        configureRequiredDependencies(target)
        // Must follow configureExtension, since it fetches the nested "classProcessing" extension
        // by name.
        configureTransformers(target, extension, quatatoDependencyConfiguration)
        log.lifecycle(PluginLogEntry.Applied.message, target.name)
    }
    private fun configureExtension(target: Project, quatatoDependencyConfiguration: Configuration): OrchestrationModel {
        // Lazily resolves to the "orchestration" folder under the project build directory and is
        // shared by both nested extensions, so changing it moves the output of both.
        val pluginBuildDir = target.objects.directoryProperty().apply {
            set(target.layout.buildDirectory.dir("orchestration"))
        }
        val extension = target.extensions
                .create("quatato", OrchestrationModel::class.java,
                        target.objects)
        // Nested extensions can only be added to an ExtensionAware object; if Gradle did not make
        // the created extension one, the build fails here with a message.
        val mainExtension = extension as? ExtensionAware ?: throw GradleException(PluginLogEntry.GradleExtensionAwareNull.message)
        val classProcessingExtension = mainExtension.extensions.create(
                "classProcessing",
                ClassProcessingModel::class.java,
                target.objects,
                pluginBuildDir)
        // Wrapped in a provider so the boot classpath is computed by BootClassPathCallable only
        // when the property is read, not while the plugin is applied.
        classProcessingExtension.androidBootClassPath.set(target.providers.provider(
                BootClassPathCallable(target, pluginBuildDir)))
        mainExtension.extensions.create(
                "resources",
                ResourceModel::class.java,
                target.objects,
                pluginBuildDir)
        log.lifecycle(PluginLogEntry.AppliedExtension.message)
        return extension
    }
    private fun createQuatatoMavenRepository(target: Project) {
        target.repositories.maven(QuatatoMavenRepositoryAction)
    }
    private fun createAspectJMilestoneMavenRepository(target: Project) {
        target.repositories.maven(AspectJMilestoneMavenRepositoryAction)
    }
    private fun createQuatatoConfiguration(target: Project): Configuration {
        val configuration = target.configurations.create("quatato")
        configuration.apply {
            isVisible = false
            description = "Quatato Orchestration Plugin aspects configuration."
            // Runs only when nothing was declared in "quatato", so adding any dependency there
            // replaces the default aspects artifact.
            defaultDependencies {
                it.add(target.dependencies.create(OrchestrationConstants.ANDROID_ASPECTS_DEPENDENCY_NOTATION))
            }
        }
        return configuration
    }
    private fun checkGradleVersion() {
        val gradleVersion = GradleVersion.current()
        // The check fails only when the running version is strictly older: Gradle 5.4 fails
        // against 5.6.4, while 5.6.4 itself passes.
        if (OrchestrationConstants.PLUGIN_GRADLE_VERSION > gradleVersion) {
            log.error(PluginLogEntry.InvalidGradleVersion.message, gradleVersion,
                    OrchestrationConstants.PLUGIN_GRADLE_VERSION)
            throw GradleException("Gradle version "
                    + OrchestrationConstants.PLUGIN_GRADLE_VERSION.version
                    + " required for " + OrchestrationConstants.PLUGIN_NAME)
        }
    }
    private fun checkForAndroidPlugin(target: Project) {
        // This is checked at apply time, so the Android plugin has to be applied to the project
        // before this one.
        if (!target.androidPluginApplied) {
            log.error(PluginLogEntry.AndroidNotApplied.message)
            throw GradleException("Android Gradle Plugin required for "
                    + OrchestrationConstants.PLUGIN_NAME + ".")
        }
    }
    private fun configureTransformers(target: Project, orchestrationModel: OrchestrationModel,
                                        configuration: Configuration) {
        val android = target.androidExtension
        // A second guard: the plugin check above can pass and still leave no Android extension to
        // register the transform on.
        if (android == null) {
            log.error(PluginLogEntry.AndroidExtensionNotFound.message)
            throw GradleException("Android Gradle Plugin orchestrationModel required for "
                    + OrchestrationConstants.PLUGIN_NAME)
        }
        // The configuration is passed as a FileCollection inside a property, so its files are not
        // resolved here, only when the transformer reads them.
        val aspectsList = target.objects.property(FileCollection::class.java)
        aspectsList.set(configuration)
        android.registerTransform(AspectJTransformer(
                orchestrationModel,
                aspectsList,
                target.getNestedExtension("classProcessing") as ClassProcessingModel))
        if (log.isDebugEnabled) {
            log.debug(PluginLogEntry.AspectJTransformAdded.message)
        }
    }
    private fun configureRequiredDependencies(target: Project) {
        // Added as runtimeOnly, so the AspectJ runtime is packaged with the app without being
        // added to its compile classpath.
        target.dependencies.add(JavaPlugin.RUNTIME_ONLY_CONFIGURATION_NAME,
                OrchestrationConstants.ASPECTJ_RUNTIME_DEPENDENCY_NOTATION)
    }
}

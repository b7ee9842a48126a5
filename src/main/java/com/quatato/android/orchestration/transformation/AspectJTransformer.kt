/*
 * Weaves binary aspects into a Gradle Android build's compiled classes as a transform step. The
 * build calls transform, which first clears earlier output. It then either copies the inputs
 * through unchanged or builds processor arguments and hands them to the class file processor.
 * Those arguments come from the project's classes, the referenced classpath, the boot classpath
 * and the aspect dependency files. After processing, the aspect files and the inputs are copied to
 * the output in two further steps. Whether processing runs is decided from the two models, and
 * each setting counts as true when unset.
 */
package com.quatato.android.orchestration.transformation

import com.android.build.api.transform.Context
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.quatato.android.orchestration.OrchestrationConstants
import com.quatato.android.orchestration.api.OrchestrationModel
import com.quatato.android.orchestration.api.classprocessing.ClassProcessingModel
import com.quatato.android.orchestration.classprocessing.AspectJClassFileProcessor
import com.quatato.android.orchestration.classprocessing.BinaryAspects
import com.quatato.android.orchestration.classprocessing.BootClassPath
import com.quatato.android.orchestration.classprocessing.ClassFileProcessor
import com.quatato.android.orchestration.classprocessing.ClassFileProcessorArguments
import com.quatato.android.orchestration.classprocessing.ClassPath
import com.quatato.android.orchestration.classprocessing.ClassSource
import com.quatato.android.orchestration.classprocessing.Incremental
import com.quatato.android.orchestration.classprocessing.JavaTarget
import com.quatato.android.orchestration.classprocessing.LogFile
import com.quatato.android.orchestration.classprocessing.OutputLocation
import com.quatato.android.orchestration.logging.AspectJTransformerEntry
import com.quatato.android.orchestration.util.debug
import com.quatato.android.orchestration.util.warn
import org.gradle.api.GradleException
import org.gradle.api.file.FileCollection
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.provider.Property

/**
 * The processor and logger have defaults, so only the three models have to be supplied.
 */
internal class AspectJTransformer(
        private val orchestrationModel: OrchestrationModel,
        private val aspectDependencyConfiguration: Property<FileCollection>,
        private val classProcessingModel: ClassProcessingModel,
        private val classFileProcessor: ClassFileProcessor = AspectJClassFileProcessor(),
        private val log: Logger = Logging.getLogger("AspectJTransformer")) : Transform() {

    /**
     * Spaces are removed from the display text, giving
     * "QuatatoOrchestrationAspectJTransformer".
     */
    override fun getName() = "${OrchestrationConstants.PLUGIN_NAME.replace(" ", "")}AspectJTransformer"
    /**
     * Only class files are consumed, and resources are not requested.
     */
    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> = mutableSetOf(
            QualifiedContent.DefaultContentType.CLASSES)

    /**
     * Every run receives the full set of inputs, which is why output is deleted wholesale and the
     * processor is given Incremental(false).
     */
    override fun isIncremental(): Boolean = false

    /**
     * These are the scopes whose classes are consumed and rewritten.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = mutableSetOf(
            QualifiedContent.Scope.PROJECT,
            QualifiedContent.Scope.SUB_PROJECTS)

    /**
     * Referenced scopes arrive read-only through referencedInputs and serve only as the weaving
     * classpath, so library and tested code are seen but not rewritten.
     */
    override fun getReferencedScopes(): MutableSet<in QualifiedContent.Scope> = mutableSetOf(
            QualifiedContent.Scope.PROJECT,
            QualifiedContent.Scope.EXTERNAL_LIBRARIES,
            QualifiedContent.Scope.TESTED_CODE)

    override fun transform(context: Context?, inputs: Collection<TransformInput>?,
                           referencedInputs: Collection<TransformInput>?,
                           outputProvider: TransformOutputProvider?, isIncremental: Boolean) {
        // A null or empty input set returns before deleteAll, so any earlier output stays in
        // place.
        if (inputs.isNullOrEmpty()) {
            log.warn(AspectJTransformerEntry.NoInputs)
            return
        }

        // Without an output provider nothing can be written, so the build is failed rather than
        // skipped.
        if (outputProvider == null) {
            throw GradleException(AspectJTransformerEntry.OutputProviderNull.message)
        }

        // Clearing happens before either branch, so neither the pass-through copy nor the woven
        // output mixes with files from a previous run.
        outputProvider.deleteAll()

        // When processing is off, the inputs are still copied so later build steps find the
        // classes.
        if (!shouldProcessInputs(context)) {
            inputs.copyAllToOutput(
                    outputProvider,
                    inputTypes,
                    scopes)
            return
        }

        val quatatoAspects = aspectDependencyConfiguration.getQuatatoAspects()

        val outputLocation = outputProvider.getAspectJOutputLocation(
                outputTypes,
                scopes)

        val customerSources = ClassSource(inputs.collectCustomerSource())
        // Null referenced inputs give an empty classpath rather than an error.
        val classPathSources = referencedInputs?.collectAllInputs()
                ?: listOf()

        val args = ClassFileProcessorArguments(
                classSource = customerSources,
                classPath = ClassPath(classPathSources),
                bootClassPath = BootClassPath(classProcessingModel.getBootClassPath()),
                aspectPath = BinaryAspects(quatatoAspects),
                outputLocation = OutputLocation(outputLocation),
                logFile = LogFile(classProcessingModel.getLogFile()),
                javaTarget = JavaTarget(classProcessingModel.getJavaOutputTargetString()),
                javaSource = JavaTarget(classProcessingModel.getJavaSourceTargetString()),
                incremental = Incremental(false))

        // The system properties are set right before process, so the processor call sees them.
        classProcessingModel.configureSystemProperties()
        classFileProcessor.process(args)

        aspectDependencyConfiguration.copyQuatatoAspectsToOutputLocation(
                outputProvider,
                inputTypes,
                scopes)

        inputs.copyQuatatoSourceToOutput(
                outputProvider,
                inputTypes,
                scopes)
    }

    /**
     * The result is enabled AND (isTest ? processTest : processMain). For example, a
     * "debugAndroidTest" variant lowercases to text containing "test" and follows
     * processTestConfiguration. A "release" variant follows processMainConfiguration. A null
     * context counts as main. The debug entry is logged whenever orchestration is disabled,
     * whichever variant is involved.
     */
    private fun shouldProcessInputs(context: Context?): Boolean {
        val orchestrationEnabled = orchestrationModel.enabled.getOrElse(true)
        if (!orchestrationEnabled) {
            log.debug(AspectJTransformerEntry.EnableOrchestrationFalse)
        }

        val isTest = context?.variantName?.toLowerCase()?.contains("test") ?: false
        val processMain = classProcessingModel.processMainConfiguration.getOrElse(true)
        val processTest = classProcessingModel.processTestConfiguration.getOrElse(true)

        if (orchestrationEnabled) {
            if (isTest) {
                if (processTest) {
                    return true
                }
            } else {
                if (processMain) {
                    return true
                }
            }
        }
        return false
    }
}

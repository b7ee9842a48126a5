package com.quatato.android.orchestration.transformation

import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.quatato.android.orchestration.OrchestrationConstants
import com.quatato.android.orchestration.api.classprocessing.ClassProcessingModel
import com.quatato.android.orchestration.logging.AspectJTransformerEntry
import com.quatato.android.orchestration.logging.ClassFileProcessingEntry
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.gradle.api.GradleException
import org.gradle.api.JavaVersion
import org.gradle.api.file.FileCollection
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.provider.Provider

/**
 * Matches any path containing "/Quatato/build"; forward slashes are assumed, so a path using
 * backslash separators never matches.
 */
internal val quatatoSourceFilter: (File) -> Boolean = { file ->
    Regex(".*/Quatato/build.*").containsMatchIn(file.path)
}

/**
 * Exact complement of the Quatato filter, so every input lands in exactly one of the two
 * groups.
 */
private val customerSourceFilter: (File) -> Boolean = { file ->
    !quatatoSourceFilter(file)
}

/**
 * This method will take a file and copy it directly to the output provider's appropriately
 * scoped folder with the given name as a .jar file, or as a class directory when it is one.
 */
private
fun copyAsJar(file: File,
              outputProvider: TransformOutputProvider,
              inputTypes: MutableSet<QualifiedContent.ContentType>,
              scopes: MutableSet<in QualifiedContent.Scope>): File {
    val target = outputProvider.getContentLocation(
            file.name,
            inputTypes,
            scopes,
            if (file.isDirectory) Format.DIRECTORY else Format.JAR
    )
    // copyRecursively fails if a target file already exists, since overwrite is not requested.
    file.copyRecursively(target)
    return target
}

private
fun copyAsJar(jarInput: JarInput,
               outputProvider: TransformOutputProvider,
               inputTypes: MutableSet<QualifiedContent.ContentType>,
               scopes: MutableSet<in QualifiedContent.Scope>): File {
    val target = outputProvider.getContentLocation(
            jarInput.name,
            inputTypes,
            scopes,
            Format.JAR
    )
    // Unlike the File overload, the output name comes from the input's name rather than the file
    // name.
    return jarInput.file.copyTo(target)
}

/**
 * Collect all inputs from input transforms and return them as a [List] of [File].
 */
internal
fun Iterable<TransformInput>?.collectAllInputs(): List<File> {
    // Null input is reported as a build failure rather than treated as empty.
    if (this == null) { throw GradleException(AspectJTransformerEntry.NullReferences.message) }
    // Jar inputs come before directory inputs within each transform input.
    return this.flatMap { input ->
        val dirInputs = input.directoryInputs.map  { iDir -> iDir.file }
        val jarInputs = input.jarInputs.map { iJar -> iJar.file }
        jarInputs + dirInputs
    }
}

/**
 * Collect all customer sources as a list of files from an iterable of [TransformInput]s.
 */
internal
fun Iterable<TransformInput>.collectCustomerSource(): List<File> {
    return this.collectAllInputs().filter(customerSourceFilter)
}

/**
 * Configure [System] properties based on values from the provided [ClassProcessingModel].
 */
internal
fun ClassProcessingModel.configureSystemProperties(logger: Logger = Logging.getLogger("AspectJTransformer")) {
    // An absent property map does nothing; entries with a null or empty name are skipped because
    // System.setProperty rejects an empty key.
    this.classProcessingProperties.orNull?.forEach { propName, propValue ->
        if (!propName.isNullOrEmpty()) {
            System.setProperty(propName, propValue)
            if (logger.isDebugEnabled) {
                logger.debug(ClassFileProcessingEntry.SetSystemProperty.message, propName, propValue)
            }
        }
    }
}

/**
 * Get the destination for the AspectJ output classes.
 */
internal
fun TransformOutputProvider.getAspectJOutputLocation(outputTypes: MutableSet<QualifiedContent.ContentType>, scopes: MutableSet<in QualifiedContent.Scope>): File {
    // A fixed name, so every call with the same types and scopes resolves to the same directory.
    return this.getContentLocation("quatatoAspectJOutputClasses", outputTypes, scopes, Format.DIRECTORY)
}

/**
 * Copies all sources found in the file collection to the output location specified by the provider.
 */
internal
fun Iterable<TransformInput>.copyAllToOutput(outputProvider: TransformOutputProvider, inputTypes: MutableSet<QualifiedContent.ContentType>, scopes: MutableSet<in QualifiedContent.Scope>) {
    forEach { input ->
        input.directoryInputs.forEach { dir ->
            val target = outputProvider.getContentLocation(
                    dir.name,
                    inputTypes,
                    scopes,
                    Format.DIRECTORY
            )

            dir.file.copyRecursively(target)
        }

        input.jarInputs.forEach { jar ->
            val target = outputProvider.getContentLocation(
                    jar.name,
                    inputTypes,
                    scopes,
                    Format.JAR
            )

            // copyRecursively on a single jar file copies just that file to the target.
            jar.file.copyRecursively(target)
        }
    }
}

/**
 * Copies all sources found in the file collection which are a part of the Quatato source code
 * to the output location specified by the provider.
 */
internal
fun Iterable<TransformInput>.copyQuatatoSourceToOutput(outputProvider: TransformOutputProvider, inputTypes: MutableSet<QualifiedContent.ContentType>, scopes: MutableSet<in QualifiedContent.Scope>) {
    this.collectAllInputs()
            .filter(quatatoSourceFilter)
            .forEach { copyAsJar(it, outputProvider, inputTypes, scopes) }
}

/**
 * Find the Quatato aspects artifact in the file collection, or throw a GradleException if it is missing.
 */
internal
fun Provider<FileCollection>.getQuatatoAspects(): List<File> {
    // Only the artifact id ("android-aspects") is used, so any file whose name contains it
    // matches, whatever its version.
    val aspectsName = OrchestrationConstants.ANDROID_ASPECTS_DEPENDENCY_NOTATION.split(":")[1]

    return listOf(
            this.orNull?.asFileTree?.firstOrNull { it.name.contains(aspectsName) } ?: throw GradleException(AspectJTransformerEntry.NullAspectsFile.message)
    )
}

/**
 * Extract the Quatato Aspects and copy them to the output location provided by the [outputProvider].
 */
internal
fun Provider<FileCollection>.copyQuatatoAspectsToOutputLocation(outputProvider: TransformOutputProvider, inputTypes: MutableSet<QualifiedContent.ContentType>, scopes: MutableSet<in QualifiedContent.Scope>) {
    this.getQuatatoAspects().forEach { aspect -> copyAsJar(aspect, outputProvider, inputTypes, scopes) }
}

/**
 * Copy all jars found in the input location to the output location.
 */
internal
fun Iterable<TransformInput>.copyJarInputToOutput(outputProvider: TransformOutputProvider, inputTypes: MutableSet<QualifiedContent.ContentType>, scopes: MutableSet<in QualifiedContent.Scope>) {
    this.flatMap { it.jarInputs }.forEach { copyAsJar(it, outputProvider, inputTypes, scopes) }
}

/**
 * Get the value for target level from the [ClassProcessingModel], or returns the value [JavaVersion.VERSION_1_7]
 */
internal
fun ClassProcessingModel.getJavaOutputTargetString(): String {
    // Defaults to Java 1.7 when no target is set; toString gives the form "1.7".
    return this.javaOutputTarget.getOrElse(JavaVersion.VERSION_1_7).toString()
}

/**
 * Get the value for source level from the [ClassProcessingModel], or returns the value [JavaVersion.VERSION_1_7]
 */
internal
fun ClassProcessingModel.getJavaSourceTargetString(): String {
    return this.javaSourceTarget.getOrElse(JavaVersion.VERSION_1_7).toString()
}

/**
 * Get boot class path from [ClassProcessingModel] or throw a GradleException if the value is null.
 */
internal
fun ClassProcessingModel.getBootClassPath(): List<File> {
    // An unset boot class path fails the build instead of compiling without one.
    return this.androidBootClassPath.orNull ?: throw GradleException(AspectJTransformerEntry.NullAndroidBootClassPath.message)
}

/**
 * Retrieves or create the log file based on the [ClassProcessingModel.logfile] property.
 */
internal
fun ClassProcessingModel.getLogFile(): File {
    val logfileRef = this
            .logfile
            .asFile
            .orNull ?: throw GradleException(AspectJTransformerEntry.NullLogFile.message)

    // The file is created first so the move below always has a source; createNewFile does not
    // overwrite an existing file.
    if (!logfileRef.exists()) {
        // Creates the folder and the
        logfileRef.parentFile.mkdirs()

        // File, don't overwrite!
        logfileRef.createNewFile()
    }

    val now = LocalDateTime.now()
    val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy-HH:mm:ss.SSS")
    val formattedNow = formatter.format(now)

    val newFileName = "${logfileRef.nameWithoutExtension}-$formattedNow.log"

    // The existing log file is renamed to a timestamped sibling, e.g. "build.txt" becomes
    // "build-05.03.2024-14:22:07.123.log"; the extension is always replaced by ".log". The
    // original path no longer exists afterwards.
    val thisPath = logfileRef.toPath()
    val newLogPath = thisPath.resolveSibling(newFileName)

    // If a file with the same timestamped name already exists, no move happens and the returned
    // path points at that existing file, not at the freshly created one.
    if (!Files.exists(newLogPath)) {
        Files.move(thisPath, newLogPath)
    }

    return newLogPath.toFile()
}

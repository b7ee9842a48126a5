@file:JvmName("ExampleHost")

package com.quatato.android.orchestration

import com.android.build.api.transform.Context
import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import java.io.File
import javax.tools.ToolProvider
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.workers.WorkerExecutor

/*
 * The host's part for the example app, standing in for a Gradle build with the Android Gradle
 * Plugin: configures the app offline against the stand-in SDK, compiles its sources and runs the
 * transform the plugin registered as the Android plugin's transform task runs it.
 */

val sdkDir = File("stubs/android-sdk/sdk").absoluteFile

/**
 * A Gradle project on the app folder with its build.gradle applied.
 */
fun configureApp(appDir: File): Project {
    // The absolute SDK path stays valid whatever folder the app is copied to.
    File(appDir, "local.properties").writeText("sdk.dir=${sdkDir.path}\n")
    val project = ProjectBuilder.builder()
            .withName(appDir.absoluteFile.name)
            .withProjectDir(appDir.absoluteFile)
            .withGradleUserHomeDir(File(appDir, "build/gradle-home").absoluteFile)
            .build()
    // Offline, Gradle contacts no remote repository, so artifacts must come from the local Maven
    // repository.
    project.gradle.startParameter.isOffline = true
    project.repositories.mavenLocal()
    // Applying the build script applies the plugins, so the transform is registered before
    // runTransform looks it up.
    project.apply(mapOf("from" to project.file("build.gradle")))
    return project
}

/**
 * Compiles the app's sources and runs the registered transform on them for the variant; returns
 * the transform's output, as the next transform would receive it. Without inputs, the transform
 * is given none; [extraInputs] come after the app's own.
 */
fun runTransform(project: Project, variant: String, withInputs: Boolean = true,
                 extraInputs: List<TransformInput> = listOf()): TransformInput {
    // single() fails if no transform or more than one is registered.
    val transform = project.extensions.getByType(BaseExtension::class.java).transforms.single()
    val work = File(project.buildDir, "transforms/$variant")
    // Earlier inputs are deleted so stale classes are not handed in; outputs are kept, and
    // noInputsLeavesOutputAlone relies on that.
    listOf("inputs", "referenced").forEach { File(work, it).deleteRecursively() }
    val types = transform.inputTypes
    val inputs = IntermediateFolderUtils(File(work, "inputs"), types, transform.scopes, false)
    // Only the app's own classes get PROJECT scope; extraInputs keep their own scopes.
    val classes = inputs.getContentLocation("classes", types, mutableSetOf(QualifiedContent.Scope.PROJECT), Format.DIRECTORY)
    val sources = project.file("src/main/java").walk().filter { it.isFile }.map { it.path }
    ToolProvider.getSystemJavaCompiler().run(null, null, null,
            *(listOf("--release", "8", "-d", classes.path) + sources).toTypedArray())
    inputs.save()
    val referenced = IntermediateFolderUtils(File(work, "referenced"), types, transform.referencedScopes, false)
    // The AspectJ runtime is a referenced input, visible to the transform but not its to rewrite.
    aspectJRuntime(project).copyTo(referenced.getContentLocation("aspectjrt", types,
            mutableSetOf(QualifiedContent.Scope.EXTERNAL_LIBRARIES), Format.JAR))
    referenced.save()
    val output = IntermediateFolderUtils(File(work, "outputs"), transform.outputTypes, transform.scopes, false)
    val outputProvider = object : TransformOutputProvider {
        override fun deleteAll() {
            output.rootFolder.deleteRecursively()
            // Reloads so the content list no longer names the deleted files.
            output.reload()
        }

        override fun getContentLocation(name: String, types: MutableSet<QualifiedContent.ContentType>,
                                        scopes: MutableSet<in QualifiedContent.Scope>, format: Format) =
                output.getContentLocation(name, types, scopes, format)
    }
    val context = object : Context {
        override fun getLogging() = project.logging
        override fun getTemporaryDir() = File(work, "tmp").apply { mkdirs() }
        // The variant is used as given, so "debug" gives a path ending in "Fordebug", not
        // "ForDebug".
        override fun getPath() = ":transformClassesWith${transform.name}For$variant"
        override fun getProjectName() = project.name
        override fun getVariantName() = variant
        override fun getWorkerExecutor() = (project as ProjectInternal).services.get(WorkerExecutor::class.java)
    }
    transform.transform(TransformInvocationBuilder(context)
            .addInputs(if (withInputs) listOf(inputs.computeNonIncrementalInputFromFolder()) + extraInputs else listOf())
            .addReferencedInputs(listOf(referenced.computeNonIncrementalInputFromFolder()))
            .addOutputProvider(outputProvider)
            .build())
    // Saves the content list so the returned input lists what the transform wrote.
    output.save()
    return output.computeNonIncrementalInputFromFolder()
}

/**
 * The AspectJ runtime that the woven app needs, as the app's runtime class path holds it.
 */
fun aspectJRuntime(project: Project): File = project.configurations.detachedConfiguration(
        project.dependencies.create("org.aspectj:aspectjrt:1.9.7")).singleFile

/**
 * Runs the main class from the transform's output with the AspectJ runtime; returns what it prints.
 */
fun runApp(project: Project, output: TransformInput, mainClass: String): String {
    // Directory outputs come before jars, and the runtime comes last on the class path.
    val classPath = output.directoryInputs.map { it.file } + output.jarInputs.map { it.file } + aspectJRuntime(project)
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "-cp", classPath.joinToString(File.pathSeparator), mainClass)
            .redirectErrorStream(true).start()
    // stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot stall
    // the child.
    return process.inputStream.bufferedReader().readText().also { process.waitFor() }
}

/**
 * Starts the example: `<app folder> <variant>`.
 */
fun main(args: Array<String>) {
    // Expects two arguments, the app folder and then the variant, for example "example/app debug".
    val project = configureApp(File(args[0]))
    val output = runTransform(project, args[1])
    println("Output of the transform for ${args[1]}:")
    output.directoryInputs.forEach { dir -> dir.file.walk().filter { it.isFile }.forEach { println("  $it") } }
    output.jarInputs.forEach { println("  ${it.file}") }
    println("Log files:")
    // listFiles gives null when the folder is absent, and then nothing is listed.
    project.file("build/orchestration").listFiles()?.forEach { println("  $it") }
    println("Running com.quatato.example.Main:")
    print(runApp(project, output, "com.quatato.example.Main"))
    // Ends the JVM even if threads are still running.
    exitProcess(0)
}

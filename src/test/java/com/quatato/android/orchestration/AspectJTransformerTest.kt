/*
 * Runs the registered AspectJ transform on the example app and checks the output by running the
 * woven app. One project is configured per class, with a classProcessingProperties entry in its
 * build script, so the tests share it: any test that changes extension properties restores them in
 * a finally block. The system property that weaving sets outlives the project, so it is cleared
 * after all tests.
 */
package com.quatato.android.orchestration

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.TransformInput
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.quatato.android.orchestration.api.OrchestrationModel
import com.quatato.android.orchestration.api.classprocessing.ClassProcessingModel
import com.quatato.android.orchestration.util.getNestedExtension
import java.io.File
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AspectJTransformerTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val folder = TemporaryFolder()
        lateinit var project: Project

        @BeforeClass
        @JvmStatic
        fun configure() {
            project = exampleApp(folder.root,
                    "quatato.classProcessing.classProcessingProperties = ['quatato.test.property': 'woven']\n")
        }

        @AfterClass
        @JvmStatic
        fun clearProperty() {
            System.clearProperty("quatato.test.property")
        }
    }

    private val orchestration get() = project.extensions.getByType(OrchestrationModel::class.java)
    private val classProcessing get() = project.getNestedExtension("classProcessing") as ClassProcessingModel

    private fun assertCopiedUnchanged(variant: String) {
        val output = runTransform(project, variant)
        // Compares every class file by relative path and bytes, so any woven or missing class
        // fails the check.
        assertEquals(classFiles(project.file("build/transforms/$variant/inputs")),
                classFiles(project.file("build/transforms/$variant/outputs")))
        assertTrue(output.jarInputs.isEmpty())
    }

    /**
     * A class directory of a module in a folder named Quatato, compiled from one of the app's sources.
     */
    private fun quatatoModuleClasses(): TransformInput {
        val types = mutableSetOf<QualifiedContent.ContentType>(QualifiedContent.DefaultContentType.CLASSES)
        val scopes = mutableSetOf(QualifiedContent.Scope.SUB_PROJECTS)
        val module = IntermediateFolderUtils(File(folder.root, "Quatato/build/classes"), types, scopes, false)
        val classes = module.getContentLocation("classes", types, scopes, Format.DIRECTORY)
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", classes.path,
                project.file("src/main/java/com/quatato/example/Calculator.java").path)
        module.save()
        return module.computeNonIncrementalInputFromFolder()
    }

    @Test
    fun weavesAspectsIntoClasses() {
        val quatatoModule = quatatoModuleClasses()
        val output = runTransform(project, "debug", extraInputs = listOf(quatatoModule))

        val printed = runApp(project, output, "com.quatato.example.Main").lines()
        // Only the first three lines are checked: the aspect prints a Quatato: line before each
        // method runs, so main's trace comes first, then greet's, then the greeting.
        assertEquals(listOf("Quatato: void com.quatato.example.Main.main(String[])",
                "Quatato: String com.quatato.example.Greeter.greet()", "Hello, Quatato!"), printed.take(3))
        val aspects = project.configurations.getByName("quatato").singleFile
        // The aspects jar passes to the output unchanged, as its only jar.
        assertTrue(output.jarInputs.single().file.readBytes().contentEquals(aspects.readBytes()))
        val quatatoClasses = classFiles(quatatoModule.directoryInputs.single().file)
        // The classes from the Quatato module must come through byte-identical, so that input is
        // passed on unwoven.
        assertTrue(output.directoryInputs.any { classFiles(it.file) == quatatoClasses })
        val logs = project.file("build/orchestration").list()!!.toList()
        assertTrue(logs.toString(), logs.isNotEmpty() &&
                logs.all { it.matches(Regex("""classProcessing-\d\d\.\d\d\.\d{4}-\d\d:\d\d:\d\d\.\d{3}\.log""")) })
        // The entry set in configure must now be a system property of this test JVM.
        assertEquals("woven", System.getProperty("quatato.test.property"))
    }

    @Test
    fun copiesClassesWhereWeavingIsOff() {
        try {
            orchestration.enabled.set(false)
            assertCopiedUnchanged("debug")
            orchestration.enabled.set(true)
            // Re-enabled, but with test processing off the unit-test variant must also copy
            // unchanged.
            classProcessing.processTestConfiguration.set(false)
            assertCopiedUnchanged("debugUnitTest")
            // The debug variant must still be woven, so the test switch doesn't reach it.
            assertTrue(runApp(project, runTransform(project, "debug"), "com.quatato.example.Main").startsWith("Quatato: "))
        } finally {
            orchestration.enabled.set(true)
            classProcessing.processTestConfiguration.set(true)
        }
    }
}

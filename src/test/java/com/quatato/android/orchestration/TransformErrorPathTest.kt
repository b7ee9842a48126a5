/*
 * Checks the transform's no-input and failure paths on a fresh example app per test; a failure
 * must surface as a GradleException whose message starts with the expected text.
 */
package com.quatato.android.orchestration

import com.quatato.android.orchestration.api.classprocessing.ClassProcessingModel
import com.quatato.android.orchestration.logging.AspectJTransformerEntry
import com.quatato.android.orchestration.util.getNestedExtension
import org.gradle.api.GradleException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TransformErrorPathTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun assertTransformFails(message: String, block: () -> Unit) {
        try {
            block()
            fail("the transform did not fail")
        } catch (e: GradleException) {
            assertTrue(e.message, e.message!!.startsWith(message))
        }
    }

    @Test
    fun noInputsLeavesOutputAlone() {
        val project = exampleApp(folder.root)
        val earlierOutput = project.file("build/transforms/debug/outputs/earlier.txt")
        earlierOutput.parentFile.mkdirs()
        // A file from an earlier run, which a transform that cleared its outputs would delete.
        earlierOutput.writeText("earlier")

        // No inputs at all, so the transform must return without touching the output folder.
        runTransform(project, "debug", withInputs = false)

        assertEquals("earlier", earlierOutput.readText())
    }

    @Test
    fun emptyQuatatoConfigurationFails() {
        // An empty files() dependency replaces the default aspects jar, leaving no aspects file.
        val project = exampleApp(folder.root, "dependencies { quatato files() }\n")

        assertTransformFails(AspectJTransformerEntry.NullAspectsFile.message) { runTransform(project, "debug") }
    }

    @Test
    fun ajcErrorFailsTheBuild() {
        val project = exampleApp(folder.root)
        (project.getNestedExtension("classProcessing") as ClassProcessingModel).androidBootClassPath.set(listOf())

        // With the boot class path emptied, ajc reports errors, which the processor turns into
        // this exception.
        assertTransformFails("AspectJ weaving failed") { runTransform(project, "debug") }
    }
}

/*
 * Checks what applying the plugin does: on the example app it adds the nested classProcessing and
 * resources extensions, both Maven repositories, the quatato configuration with its default
 * aspects jar, the AspectJ runtime dependency and exactly one transform, an AspectJTransformer;
 * without the Android application plugin, applying fails and no quatato configuration is added.
 * Each test gets a fresh temporary folder.
 */
package com.quatato.android.orchestration

import com.android.build.gradle.BaseExtension
import com.quatato.android.orchestration.transformation.AspectJTransformer
import org.gradle.api.GradleException
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.plugins.ExtensionAware
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OrchestrationPluginTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun applyAddsRepositoriesConfigurationExtensionRuntimeAndTransform() {
        val project = exampleApp(folder.root)

        val extension = project.extensions.getByName("quatato") as ExtensionAware
        assertNotNull(extension.extensions.findByName("classProcessing"))
        assertNotNull(extension.extensions.findByName("resources"))
        val urls = project.repositories.withType(MavenArtifactRepository::class.java).map { it.url.toString() }
        // containsAll, because other repositories, such as the mavenLocal that configureApp adds,
        // are present as well.
        assertTrue(urls.containsAll(listOf(OrchestrationConstants.ANDROID_ASPECTS_REPOSITORY.toString(),
                "https://repo.spring.io/libs-milestone")))
        assertEquals(listOf("android-aspects-3.0.0.jar"),
                project.configurations.getByName("quatato").files.map { it.name })
        assertTrue(project.configurations.getByName("runtimeOnly").dependencies
                .any { "${it.group}:${it.name}:${it.version}" == OrchestrationConstants.ASPECTJ_RUNTIME_DEPENDENCY_NOTATION })
        assertTrue(project.extensions.getByType(BaseExtension::class.java).transforms.single() is AspectJTransformer)
    }

    @Test
    fun quatatoDependencyReplacesDefaultAspects() {
        folder.newFile("own-android-aspects.jar")
        // A files dependency on quatato displaces the default aspects jar rather than joining it.
        val project = exampleApp(folder.root, "dependencies { quatato files('own-android-aspects.jar') }\n")

        assertEquals(listOf("own-android-aspects.jar"), project.configurations.getByName("quatato").files.map { it.name })
    }

    @Test
    fun applyWithoutAndroidApplicationPluginFails() {
        val project = ProjectBuilder.builder().withProjectDir(folder.root).build()
        try {
            project.pluginManager.apply("com.quatato.android.orchestration")
            fail("applied without the Android application plugin")
        } catch (e: GradleException) {
            // The whole cause chain is searched, since the expected message may sit on a wrapped
            // cause.
            assertTrue(generateSequence<Throwable>(e) { it.cause }.any { it.message!!.startsWith("Android Gradle Plugin required") })
        }
        // A failed apply must leave no quatato configuration behind.
        assertEquals(null, project.configurations.findByName("quatato"))
    }
}

/*
 * Two Gradle actions, each naming a Maven repository and pointing it at a fixed URL;
 * OrchestrationPluginTest checks that both URLs end up among the project's repositories.
 */
package com.quatato.android.orchestration

import java.net.URI
import org.gradle.api.Action
import org.gradle.api.artifacts.repositories.MavenArtifactRepository

internal object QuatatoMavenRepositoryAction : Action<MavenArtifactRepository> {
    override fun execute(repository: MavenArtifactRepository) {
        repository.name = "Quatato"
        // The URL is a shared constant, which the plugin test also reads.
        repository.url = OrchestrationConstants.ANDROID_ASPECTS_REPOSITORY
    }
}

/**
 * The repository that serves AspectJ's milestone builds, such as the runtime the plugin adds.
 */
internal object AspectJMilestoneMavenRepositoryAction : Action<MavenArtifactRepository> {
    override fun execute(repository: MavenArtifactRepository) {
        repository.name = "AspectJMilestone"
        repository.url = URI("https://repo.spring.io/libs-milestone")
    }
}

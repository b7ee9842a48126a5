package com.quatato.android.orchestration

import java.io.File
import org.gradle.api.Project

/**
 * A fresh copy of the example app in [folder], with [extraScript] added to its build.gradle,
 * configured by the example's host.
 */
fun exampleApp(folder: File, extraScript: String = ""): Project {
    // copyRecursively fails if a target file already exists, so each folder takes one copy.
    File("example/app/src").copyRecursively(File(folder, "src"))
    // extraScript is appended, so it runs after the example's own script.
    File(folder, "build.gradle").writeText(File("example/app/build.gradle").readText() + extraScript)
    return configureApp(folder)
}

/**
 * The class files below a folder, by relative path.
 */
fun classFiles(folder: File): Map<String, List<Byte>> = folder.walk().filter { it.extension == "class" }
        .associate { it.relativeTo(folder).path to it.readBytes().toList() }

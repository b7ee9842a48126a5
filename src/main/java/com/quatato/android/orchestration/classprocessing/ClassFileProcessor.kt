/*
 * Defines weaving as one call on a bundle of arguments, each in its own small wrapper type so
 * lists and versions are told apart by type, not position; the ajc processor joins each file list
 * with the platform path separator.
 */
package com.quatato.android.orchestration.classprocessing

import java.io.File

interface ClassFileProcessor {
    fun process(args: ClassFileProcessorArguments)
}

class ClassFileProcessorArguments(
        val classSource: ClassSource,
        val classPath: ClassPath,
        val bootClassPath: BootClassPath,
        val aspectPath: BinaryAspects,
        val outputLocation: OutputLocation,
        val logFile: LogFile,
        val javaTarget: JavaTarget,
        val javaSource: JavaTarget,
        val incremental: Incremental)

class ClassSource(val files: List<File>)
class ClassPath(val files: List<File>)
class BootClassPath(val files: List<File>)
class BinaryAspects(val files: List<File>)
class OutputLocation(val file: File)
class LogFile(val file: File)
class JavaTarget(val version: String)
class Incremental(val enabled: Boolean)

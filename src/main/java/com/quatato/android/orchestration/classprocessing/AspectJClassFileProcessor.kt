package com.quatato.android.orchestration.classprocessing

import java.io.File
import org.aspectj.bridge.IMessage
import org.aspectj.tools.ajc.Main
import org.gradle.api.GradleException

/**
 * Weaves the class source with the binary aspects by running the AspectJ compiler in this process.
 */
class AspectJClassFileProcessor : ClassFileProcessor {
    override fun process(args: ClassFileProcessorArguments) {
        // Each list is joined with File.pathSeparator, so an empty list passes an empty path after
        // its flag.
        val ajcArgs = arrayOf(
                "-inpath", args.classSource.files.joinToString(File.pathSeparator, transform = SourcePathMapper),
                "-aspectpath", args.aspectPath.files.joinToString(File.pathSeparator, transform = AspectPathMapper),
                "-classpath", args.classPath.files.joinToString(File.pathSeparator, transform = ClassPathMapper),
                "-bootclasspath", args.bootClassPath.files.joinToString(File.pathSeparator, transform = BootClassPathMapper),
                "-d", args.outputLocation.file.path,
                "-log", args.logFile.file.path,
                "-source", args.javaSource.version,
                "-target", args.javaTarget.version)
        val ajc = Main()
        // ajc's own handler is the one it reports to with -log, so it is the one handed to run.
        ajc.run(ajcArgs, ajc.messageHandler)
        // Passing true also returns kinds more severe than ERROR, such as ABORT.
        val errors = ajc.messageHandler.getMessages(IMessage.ERROR, true)
        // Warnings alone never fail the build; all errors are reported, one per line.
        if (errors.isNotEmpty()) {
            throw GradleException("AspectJ weaving failed:\n" + errors.joinToString("\n") { it.message })
        }
    }
}

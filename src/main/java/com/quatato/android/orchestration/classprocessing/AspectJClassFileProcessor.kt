package com.quatato.android.orchestration.classprocessing

import java.io.File
import org.aspectj.bridge.IMessage
import org.aspectj.bridge.MessageHandler
import org.aspectj.tools.ajc.Main
import org.gradle.api.GradleException

/**
 * Weaves the class source with the binary aspects by running the AspectJ compiler in this process.
 */
class AspectJClassFileProcessor : ClassFileProcessor {
    override fun process(args: ClassFileProcessorArguments) {
        val ajcArgs = arrayOf(
                "-inpath", args.classSource.files.joinToString(File.pathSeparator, transform = SourcePathMapper),
                "-aspectpath", args.aspectPath.files.joinToString(File.pathSeparator, transform = AspectPathMapper),
                "-classpath", args.classPath.files.joinToString(File.pathSeparator, transform = ClassPathMapper),
                "-bootclasspath", args.bootClassPath.files.joinToString(File.pathSeparator, transform = BootClassPathMapper),
                "-d", args.outputLocation.file.path,
                "-log", args.logFile.file.path,
                "-source", args.javaSource.version,
                "-target", args.javaTarget.version)
        val handler = MessageHandler(true)
        val ajc = Main()
        ajc.run(ajcArgs, handler)
        // With -log, ajc reports to its own handler instead of the one passed to run.
        val errors = handler.getMessages(IMessage.ERROR, true) +
                ajc.messageHandler.getMessages(IMessage.ERROR, true)
        if (errors.isNotEmpty()) {
            throw GradleException("AspectJ weaving failed:\n" + errors.joinToString("\n") { it.message })
        }
    }
}

/*
 * Turns a boot classpath file into its File.path string, not made absolute.
 */
package com.quatato.android.orchestration.classprocessing

import java.io.File

internal object BootClassPathMapper : (File) -> String {
    override fun invoke(file: File): String {
        return file.path
    }
}

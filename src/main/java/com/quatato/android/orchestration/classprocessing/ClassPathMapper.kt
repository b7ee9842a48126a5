/*
 * Turns a classpath entry into its File.path string, not made absolute.
 */
package com.quatato.android.orchestration.classprocessing

import java.io.File

internal object ClassPathMapper : (File) -> String  {
    override fun invoke(file: File): String {
        return file.path
    }
}

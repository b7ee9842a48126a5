/*
 * Turns an aspect file into its path string exactly as File.path returns it.
 */
package com.quatato.android.orchestration.classprocessing

import java.io.File

internal object AspectPathMapper : (File) -> String {
    override fun invoke(file: File): String {
        return file.path
    }
}

/*
 * Closed set of exactly two requests: switch to text mode or image mode.
 */
package org.belvinex.ui

internal enum class ReaderKeyAction {
    REQUEST_TEXT_MODE,
    REQUEST_IMAGE_MODE
}

/*
 * Four states a file transfer can report, from idle to finished or failed.
 */
package com.renreria.mate.event.rxbus

enum class FileTransferStatus {
    IDLE,
    IN_PROGRESS,
    FINISHED,
    FAILED
}

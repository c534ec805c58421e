/*
 * Smartpad event carrying a transfer status; both page numbers default to zero.
 */
package com.renreria.mate.event.rxbus

class FileTransferStatusEvent(val status: FileTransferStatus, val currentPage: Int = 0, val pageCount: Int = 0) : SmartpadEvent

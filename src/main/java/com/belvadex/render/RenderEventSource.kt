/*
 * Keeps one source per task id in a process-wide map. Each source has a dispatcher that calls its
 * listeners synchronously, in the order they were added, on the dispatching thread.
 */
package com.belvadex.render

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The events of one render task. The app listens on the source of the task it queued; the
 * workers rendering for that task dispatch to it.
 */
class RenderEventSource private constructor() {

    private val dispatcher = EventDispatcher()

    fun dispatcher(): EventDispatcher = dispatcher

    fun addListener(listener: (EventDispatcher.FileReadyEvent) -> Unit) {
        dispatcher.listeners.add(listener)
    }

    class EventDispatcher {
        /**
         * Copy-on-write lets listeners be added during a dispatch; that dispatch goes on with the
         * list as it stood when it began.
         */
        internal val listeners = CopyOnWriteArrayList<(FileReadyEvent) -> Unit>()

        fun dispatch(event: FileReadyEvent) {
            listeners.forEach { it(event) }
        }

        /**
         * A worker has written its content file.
         */
        class FileReadyEvent(val file: File)
    }

    companion object {
        private val sources = ConcurrentHashMap<String, RenderEventSource>()

        /**
         * Concurrent first calls may each build a source, but all callers get the one that was
         * stored.
         */
        fun forTask(taskId: String): RenderEventSource =
            sources.getOrPut(taskId) { RenderEventSource() }
    }
}

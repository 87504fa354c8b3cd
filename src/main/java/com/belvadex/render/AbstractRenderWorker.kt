/*
 * Ties a render worker to one task. setTaskId stores the id that renderEventSource looks up, so it
 * must run first: reading the unset lateinit id throws.
 */
package com.belvadex.render

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * A worker that renders for one task and reports to that task's RenderEventSource.
 */
abstract class AbstractRenderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    private lateinit var renderTaskId: String

    fun setTaskId(taskId: String) {
        renderTaskId = taskId
    }

    fun renderEventSource(): RenderEventSource = RenderEventSource.forTask(renderTaskId)
}

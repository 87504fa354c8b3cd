/*
 * Stand-in for WorkManager's Worker (androidx.work), which the registries here do not serve: the
 * members this library calls, in the form of WorkManager's early API (Result as an enum,
 * setOutputData). The host that runs a request reads the result with getOutputData().
 */
package androidx.work

import android.content.Context

abstract class Worker(context: Context, private val workerParams: WorkerParameters) {

    val applicationContext: Context = context.applicationContext

    val inputData: Data
        get() = workerParams.inputData

    private var outputData = Data(emptyMap())

    abstract fun doWork(): Result

    fun setOutputData(outputData: Data) {
        this.outputData = outputData
    }

    fun getOutputData(): Data = outputData

    enum class Result { SUCCESS, FAILURE, RETRY }
}

/*
 * Stand-in for WorkManager's WorkerParameters (androidx.work): what the host hands a worker it
 * creates, here only the input data.
 */
package androidx.work

class WorkerParameters(val inputData: Data)

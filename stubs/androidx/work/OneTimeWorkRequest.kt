/*
 * Stand-in for WorkManager's OneTimeWorkRequest (androidx.work): the worker class to create, its
 * tags and its input, which the host that runs the request reads.
 */
package androidx.work

class OneTimeWorkRequest private constructor(val workerClass: Class<out Worker>,
                                             val tags: Set<String>,
                                             val inputData: Data) {

    class Builder(private val workerClass: Class<out Worker>) {
        /**
         * Tags start empty, unlike WorkManager, whose builder adds the worker class name as a tag.
         */
        private val tags = LinkedHashSet<String>()
        private var inputData = Data(emptyMap())

        fun addTag(tag: String): Builder {
            tags.add(tag)
            return this
        }

        fun setInputData(inputData: Data): Builder {
            this.inputData = inputData
            return this
        }

        fun build(): OneTimeWorkRequest = OneTimeWorkRequest(workerClass, tags, inputData)
    }
}

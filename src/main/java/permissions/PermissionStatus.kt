/*
 * Three permission outcomes, with UNDETERMINED standing apart from both GRANTED and DENIED.
 */
package permissions

/**
 * The status of a permission.
 */
enum class PermissionStatus {
    GRANTED,
    DENIED,
    UNDETERMINED
}

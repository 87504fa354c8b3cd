package permissions

/**
 * Represent a response of the request.
 * Or the status of a permission
 *
 * @property status  Status of the permissions
 * @property canAskAgain Whether the permission can be asked again
 */
data class PermissionsResponse(val status: PermissionStatus, val canAskAgain: Boolean) {
    /**
     * Empty companion lets extension functions be called on the class name.
     */
    public companion object
}

/*
 * Stand-in for the Samsung Knox SDK (see README): the camera and share-list restrictions of a
 * container, kept in memory.
 */
package com.sec.enterprise.knox;

public class ContainerRestrictionPolicy {
    private boolean cameraEnabled = true;
    private boolean shareListAllowed = true;

    public boolean setCameraState(boolean enabled) {
        cameraEnabled = enabled;
        return true;
    }

    public boolean allowShareList(boolean allowed) {
        shareListAllowed = allowed;
        return true;
    }
}

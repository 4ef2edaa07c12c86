package com.pelsavio.tmmssuite.knox;

/**
 * Told the id of a created container, or -1 when creation failed or was cancelled.
 */
public interface ContainerCreateCallback {
    void onCreateResult(int containerId);
}

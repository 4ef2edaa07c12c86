package com.pelsavio.tmmssuite.knox;

/**
 * Told whether the container no longer exists after a removal request.
 */
public interface ContainerRemoveCallback {
    void onRemoveResult(boolean removed);
}

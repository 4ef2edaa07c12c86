package com.pelsavio.tmmssuite.knox;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Creates and removes the Knox container the policy asks for and keeps KnoxManager's saved container id
 * in step with what the SDK reports, through the callbacks (1.x; 2.x removal) or the return values (2.x creation).
 */
public class KnoxPolicyHandler implements ContainerCreateCallback, ContainerRemoveCallback {
    private static final String TAG = LogTagUtil.getTag(KnoxPolicyHandler.class);
    private final Context context;

    public KnoxPolicyHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Creates a container unless a valid one exists; false when Knox is not available. */
    public boolean createContainer(int pwLen, int level) {
        KnoxAdapter adapter = KnoxManager.getKnoxHandler();
        if (adapter == null) {
            return false;
        }
        if (!KnoxManager.isContainerValid(context)) {
            // 2.x returns the id and calls back only on failure.
            int containerId = adapter.createContainer(context, this, pwLen, level);
            if (containerId > 0) {
                onCreateResult(containerId);
            }
        }
        return KnoxManager.isContainerValid(context);
    }

    /** Removes the saved container; the saved id is reset once it is gone. */
    public void removeContainer() {
        KnoxAdapter adapter = KnoxManager.getKnoxHandler();
        int containerId = KnoxManager.getContainerId(context);
        if (adapter == null || containerId == -1) {
            return;
        }
        adapter.removeContainer(context, containerId, this);
        // The lookup drops an id whose container is gone.
        KnoxManager.isContainerValid(context);
    }

    @Override
    public void onCreateResult(int containerId) {
        Log.d(TAG, "container created: " + containerId);
        if (containerId > 0) {
            KnoxManager.saveContainerId(context, containerId);
        }
    }

    @Override
    public void onRemoveResult(boolean removed) {
        Log.d(TAG, "container removed: " + removed);
        if (removed) {
            KnoxManager.saveContainerId(context, -1);
        }
    }
}

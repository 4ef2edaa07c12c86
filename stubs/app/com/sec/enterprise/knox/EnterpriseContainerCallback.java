/*
 * Stand-in for the Samsung Knox SDK (see README): the status listener of container requests.
 * Codes sent by the stand-in: 1001 created and 1003 removed, both with the int "containerid" in the Bundle.
 */
package com.sec.enterprise.knox;

import android.os.Bundle;

public abstract class EnterpriseContainerCallback {
    public abstract void updateStatus(int errorCode, Bundle resultData);
}

/*
 * Relays Knox container status updates to an optional create listener and an optional remove
 * listener, either of which may be null. Knox1X passes only the listener for the request at hand,
 * and none for installs, so statuses without a matching listener are only logged.
 */
package com.pelsavio.tmmssuite.knox;

import android.os.Bundle;
import android.util.Log;

import com.sec.enterprise.knox.EnterpriseContainerCallback;

class KnoxCallback extends EnterpriseContainerCallback {
	private final String TAG = "KnoxCallback";
	private ContainerCreateCallback createListener;
	private ContainerRemoveCallback removeListener;
	
	public KnoxCallback(ContainerCreateCallback createListener, ContainerRemoveCallback removeListener) {
		this.createListener = createListener;
		this.removeListener = removeListener;
	}

	@Override
	public void updateStatus(int errorCode, Bundle resultData) {
		Log.d(TAG, "KnoxCallback:updateStatus(" + errorCode + "," + resultData.toString() +")");
		String message = "";
		// Success reads the new id from the "containerid" bundle entry. The failed and cancelled
		// create statuses both send -1, the removed status sends true, and any other code is only
		// logged.
		switch(errorCode)
		{
			case 1001:
				int containerId = resultData.getInt("containerid");
				message = "Knox Container created with Id: " + containerId ;
				if(createListener != null){
					createListener.onCreateResult(containerId);
				}
				break;
			case 1002:
				message = "Failed to create container";
				if(createListener != null){
					createListener.onCreateResult(-1);
				}
				break;
			case 1016:
				message = "Cancelled to create container";
				if(createListener != null){
					createListener.onCreateResult(-1);
				}
				break;
			case 1003:
				message = "Removed the container " + resultData.getInt("containerid");
				if(removeListener != null){
					removeListener.onRemoveResult(true);
				}
				break;
			default:
				message = "Unknown errorCode: " + errorCode;		
				break;
		}
		Log.d(TAG, message);
	}
}

/*
 * Lets a bound client receive the rejected-call count that CBLService pushes.
 */
package com.eltaza.callblockerlite;

public interface CBLServiceCallbacks {
	void setNewCounter(final int counter);
}

package com.lanvadex.fcs.common;

import java.util.List;

/**
 * Sink for shared object synchronisation: each element of the list is a SyncInfo.
 */
public interface OnSyncHandler
{
	void onSync(List<Object> syncInfoList);
}

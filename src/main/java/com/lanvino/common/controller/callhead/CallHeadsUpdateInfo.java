package com.lanvino.common.controller.callhead;

import java.util.HashSet;
import java.util.Set;

/**
 * One change of the call heads for CallHeadService: the heads added, deleted and unchanged, and
 * whether the heads are shown. A null set counts as empty.
 */
public class CallHeadsUpdateInfo {
	public final Set<CallHeadData> added;
	public final Set<CallHeadData> deleted;
	public final Set<CallHeadData> same;
	public final boolean showHeads;

	public CallHeadsUpdateInfo(Set<CallHeadData> added, Set<CallHeadData> deleted, Set<CallHeadData> same, boolean showHeads) {
		this.added = added == null ? new HashSet<CallHeadData>() : added;
		this.deleted = deleted == null ? new HashSet<CallHeadData>() : deleted;
		this.same = same == null ? new HashSet<CallHeadData>() : same;
		this.showHeads = showHeads;
	}
}

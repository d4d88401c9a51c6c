// Stand-in for the Flurry Analytics SDK (com.flurry.android), which no registry serves: the status logEvent answers.
package com.flurry.android;

public enum FlurryEventRecordStatus {
    kFlurryEventFailed,
    kFlurryEventRecorded
}

package com.dinuscxj.refresh;

/** Stand-in for the pull-to-refresh library's refresh-view contract: what RecyclerRefreshLayout tells its refresh view. */
public interface IRefreshStatus {
    /** Back to rest: not pulled, not refreshing. */
    void reset();

    /** The refresh runs (released past the threshold, or setRefreshing(true)). */
    void refreshing();

    /** While pulling: distance in px and progress (1 = threshold reached). */
    void pullProgress(float pullDistance, float pullProgress);
}

/*
 * Stand-in for the platform's eventual-consistency branch: the coordinator calls execute.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object commonParam, Object arg);
}

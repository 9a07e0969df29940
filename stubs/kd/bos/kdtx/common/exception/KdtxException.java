/*
 * Stand-in for the platform's distributed-transaction failure, which makes the coordinator retry.
 */
package kd.bos.kdtx.common.exception;

public class KdtxException extends RuntimeException {

    public KdtxException(String message) {
        super(message);
    }

    public KdtxException(String message, Throwable cause) {
        super(message, cause);
    }
}

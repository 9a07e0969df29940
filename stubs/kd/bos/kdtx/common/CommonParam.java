/*
 * Stand-in for the platform's distributed-transaction parameters: named values.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}

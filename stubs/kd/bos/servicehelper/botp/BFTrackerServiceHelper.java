/*
 * Stand-in for the platform's link tracker: answers from the links the host recorded when it
 * pushed one bill from another.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BFTrackerServiceHelper {

    private static final List<String[]> LINKS = new CopyOnWriteArrayList<>();

    /**
     * Records that target bill targetId of targetEntity was made from source bill sourceId.
     */
    public static void addLink(String sourceEntity, Long sourceId, String targetEntity, Long targetId) {
        LINKS.add(new String[] {sourceEntity, sourceId.toString(), targetEntity, targetId.toString()});
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] ids) {
        return find(2, entityNumber, ids);
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] ids) {
        return find(0, entityNumber, ids);
    }

    /**
     * Links whose side at index "from" is one of the bills give the bills on the other side.
     */
    private static Map<String, HashSet<Long>> find(int from, String entityNumber, Long[] ids) {
        List<String> wanted = Arrays.stream(ids).map(String::valueOf).toList();
        Map<String, HashSet<Long>> found = new HashMap<>();
        int to = 2 - from;
        for (String[] link : LINKS) {
            if (link[from].equals(entityNumber) && wanted.contains(link[from + 1])) {
                found.computeIfAbsent(link[to], k -> new HashSet<>()).add(Long.valueOf(link[to + 1]));
            }
        }
        return found;
    }
}

/*
 * Stand-in for the device SDK's MessageParcel, which carries a request or its reply.
 */
package ohos.rpc;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Strings are read back in the order they were written.
 */
public class MessageParcel {
    private final Queue<String> strings = new ArrayDeque<>();

    public void writeString(String value) {
        strings.add(value);
    }

    public String readString() {
        return strings.poll();
    }
}

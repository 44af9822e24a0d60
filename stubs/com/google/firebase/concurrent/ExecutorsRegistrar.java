// Stand-in for Firebase's ExecutorsRegistrar (not served): its lazy executors, unset here.
package com.google.firebase.concurrent;

public final class ExecutorsRegistrar {
    public static D3.q_2 a;
    public static D3.q_2 b;
    public static D3.q_2 c;
}

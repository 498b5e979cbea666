package com.tencent.klevin.core.http;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Request;

/**
 * Settings of single requests: the priority a request runs at (higher runs sooner; ad requests 5,
 * config and log reports -5).
 */
public class HttpUtils {
    private static final Map<Request, Integer> priorities = Collections.synchronizedMap(new WeakHashMap<Request, Integer>());

    public static void configure(Request request, int priority) {
        if (request != null) {
            priorities.put(request, priority);
        }
    }

    static Integer getPriority(Request request) {
        return priorities.get(request);
    }
}

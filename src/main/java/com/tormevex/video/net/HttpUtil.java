/*
 * Builds HTTP task descriptions and hands them to a shared thread pool, either at the urgent front
 * or at the normal back. The four public overloads differ only in whether a StringEntity body is
 * supplied (they pass request type 1) or not (type 2), and in head versus tail placement. All of
 * them funnel into AddTaskToQueue, and callers obtain taskId values from getTaskId.
 */
package com.tormevex.video.net;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;

public class HttpUtil {
    /**
     * Counter shared by every getTaskId caller; guarded by the class lock because getTaskId is
     * static synchronized.
     */
    private static int sTaskId = 0;

    private static void AddTaskToQueue(
            String baseUrl, StringEntity params, HashMap<String, String> headMap, int taskId,
            ParseInfo parseInfo, TaskEntity.OnResultListener resultCallBack,
            int requestType, boolean isHead, Object entityObject) {
        TaskEntity entity = new TaskEntity();
        entity.baseUrl = baseUrl;
        entity.taskId = taskId;
        entity.params = params;
        entity.requestType = requestType;
        entity.parseInfo = parseInfo;
        entity.resultCallBack = resultCallBack;
        // The public overloads here always pass null for entityObject.
        entity.entityObject = entityObject;
        entity.headMap = headMap;

        TaskRunnable runnable = new TaskRunnable(entity);
        // isHead selects executeUrgent or execute on the same singleton pool.
        if (isHead) {
            TaskThreadPool.getInstance().executeUrgent(runnable);
        } else {
            TaskThreadPool.getInstance().execute(runnable);
        }
    }

    public static void AddTaskToQueueHead(
            String baseUrl, HashMap<String, String> headMap, int taskId,
            ParseInfo parseInfo, TaskEntity.OnResultListener resultCallBack) {
        AddTaskToQueue(
                baseUrl, null, headMap, taskId,
                parseInfo, resultCallBack, 2, true, null);
    }

    public static void AddTaskToQueueHead(
            String baseUrl, StringEntity params, HashMap<String, String> headMap, int taskId,
            ParseInfo parseInfo, TaskEntity.OnResultListener resultCallBack) {
        AddTaskToQueue(
                baseUrl, params, headMap, taskId,
                parseInfo, resultCallBack, 1, true, null);
    }

    public static void AddTaskToQueueTail(String baseUrl, int taskId, HashMap<String, String> headMap,
                                          ParseInfo parseInfo, TaskEntity.OnResultListener resultCallBack) {
        AddTaskToQueue(
                baseUrl, null, headMap, taskId,
                parseInfo, resultCallBack, 2, false, null);
    }

    public static void AddTaskToQueueTail(String baseUrl, StringEntity params, HashMap<String, String> headMap,
                                          int taskId, ParseInfo parseInfo, TaskEntity.OnResultListener resultCallBack) {

        AddTaskToQueue(
                baseUrl, params, headMap, taskId,
                parseInfo, resultCallBack, 1, false, null);
    }

    /**
     * Returns the value, then increments it. After handing out MAX_VALUE-1 the counter holds
     * MAX_VALUE, which the next call resets to 0, so ids cycle through 0..MAX_VALUE-1 and never go
     * negative.
     */
    public static synchronized int getTaskId() {
        if (sTaskId == Integer.MAX_VALUE) {
            sTaskId = 0;
        }
        return sTaskId++;
    }
}

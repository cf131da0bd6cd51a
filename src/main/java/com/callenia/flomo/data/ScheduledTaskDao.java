/*
 * Stores scheduled tasks with blocking calls and lists those due at a given now.
 */
package com.callenia.flomo.data;

import java.util.List;

public interface ScheduledTaskDao {
    List<ScheduledTask> all();

    ScheduledTask byId(String id);

    void delete(String id);

    List<ScheduledTask> dueTasks(long now);

    void upsert(ScheduledTask scheduledTask);
}

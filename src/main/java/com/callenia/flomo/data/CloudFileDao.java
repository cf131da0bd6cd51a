/*
 * Stores cloud file records with blocking calls, grouped by namespace, and lists the records
 * expired at a given now.
 */
package com.callenia.flomo.data;

import java.util.List;

public interface CloudFileDao {
    CloudFileEntity byId(String id);

    List<CloudFileEntity> byNamespace(String namespace);

    void delete(String id);

    void deleteNamespace(String namespace);

    List<CloudFileEntity> expired(long now);

    void upsert(CloudFileEntity cloudFileEntity);
}

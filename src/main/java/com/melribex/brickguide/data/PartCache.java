/*
 * Returns a part's Brick by id, checking a process-wide LRU cache first and falling back to
 * BrickDB.queryBrick, whose non-null results are then cached.
 */
package com.melribex.brickguide.data;

import android.content.Context;

import androidx.collection.LruCache;

import com.melribex.brickguide.db.BrickDB;
import com.melribex.brickguide.entity.Brick;

public class PartCache {
    public static final int CACHE_SIZE = 256;
    private static PartCache _instance;

    public static PartCache getInstance() {
        if (_instance == null) {
            _instance = new PartCache();
        }
        return _instance;
    }

    /**
     * LruCache counts each entry as 1 by default, so at most 256 parts are held before the least
     * recently used one is evicted.
     */
    private LruCache<Integer, Brick> cache = new LruCache<>(CACHE_SIZE);

    private PartCache() {
    }

    public static Brick getBrick(Context context, int partId) {
        Brick brick = getInstance().cache.get(partId);
        if (brick == null) {
            //从数据库查询该零件信息
            brick = BrickDB.queryBrick(context, partId);

            // LruCache.put rejects null values; because a missing part is never cached, it is
            // looked up in the database on every call.
            if (brick != null) {
                getInstance().cache.put(partId, brick);
            }
        }

        return brick;
    }
}

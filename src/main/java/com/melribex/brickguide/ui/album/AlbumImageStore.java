package com.melribex.brickguide.ui.album;

import com.melribex.brickguide.entity.AlbumImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the latest album images loaded so far, shared by the image grid and the image viewer, with
 * the paging state of the latest-image query: the start id, the page to ask for and whether the
 * server has more.
 */
public class AlbumImageStore {

    private static final AlbumImageStore sInstance = new AlbumImageStore();

    private final ArrayList<AlbumImage> mImages = new ArrayList<>();
    private int mLastId = 0;
    private int mPage = 0;
    private boolean mHasMore = true;

    /**
     * Returns the shared store.
     */
    public static AlbumImageStore getInstance() {
        return sInstance;
    }

    private AlbumImageStore() {
    }

    /**
     * Returns the images loaded so far. The list object stays the same for the store's lifetime,
     * so callers holding it see later pages.
     */
    public ArrayList<AlbumImage> getImages() {
        return mImages;
    }

    /**
     * Appends a loaded page of images.
     */
    public void addAll(List<AlbumImage> images) {
        mImages.addAll(images);
    }

    /**
     * Puts a loaded page of images into the store: each image whose id is not held yet is
     * appended, so pages already shown keep their positions.
     */
    public void setImages(List<AlbumImage> images) {
        for (AlbumImage image : images) {
            boolean held = false;
            for (AlbumImage item : mImages) {
                if (item.id == image.id) {
                    held = true;
                    break;
                }
            }
            if (!held) {
                mImages.add(image);
            }
        }
    }

    /**
     * Empties the store and restarts paging: start id 0, page 0, more pages assumed.
     */
    public void clear() {
        mImages.clear();
        mLastId = 0;
        mPage = 0;
        mHasMore = true;
    }

    /**
     * Returns the start id sent with each query; 0 until the first page has been loaded.
     */
    public int getLastId() {
        return mLastId;
    }

    /**
     * Sets the start id sent with later queries.
     */
    public void setLastId(int lastId) {
        mLastId = lastId;
    }

    /**
     * Returns the page number sent with the next query of the grid and of the viewer.
     */
    public int getPage() {
        return mPage;
    }

    /**
     * Moves to the next page, but only while the server has reported more.
     */
    public void nextPage() {
        if (mHasMore) {
            mPage++;
        }
    }

    /**
     * Moves back to the page before, after a page failed to load, so that it is asked for again.
     */
    public void previousPage() {
        if (mPage > 0) {
            mPage--;
        }
    }

    /**
     * Returns whether the server reported more pages after the last one loaded.
     */
    public boolean hasMore() {
        return mHasMore;
    }

    /**
     * Returns whether another page may be asked for; the same as hasMore.
     */
    public boolean canLoadMore() {
        return mHasMore;
    }

    /**
     * Records whether the server has more pages.
     */
    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }
}

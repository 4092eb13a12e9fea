/*
 * A disk-backed JPEG cache for images, keyed by App.getImgCacheKey(url) and built on DiskLruCache
 * in a subdirectory of the app cache directory. The constructor works out a size limit and opens
 * the cache in a background AsyncTask. Until that task finishes, reads block on mDiskCacheLock,
 * while writes are dropped because mDiskLruCache is still null. Every access to mDiskLruCache goes
 * through that one lock, and a failed write closes the cache and starts a new open task.
 */
package com.cyranex.nmjnavigator.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.support.Util;
import com.jakewharton.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

    public class Cache {
        private static final String DISK_CACHE_SUBDIR = "nmj_image";
        /**
         * Each entry has exactly one value, at this index, which matches the valueCount of 1
         * passed to open.
         */
        private static final int DISK_CACHE_INDEX = 0;
        /**
         * JPEG quality on the 0 to 100 scale used by Bitmap.compress.
         */
        private static final int DEFAULT_COMPRESS_QUALITY = 70;

        private DiskLruCache mDiskLruCache;
        private final Object mDiskCacheLock = new Object();
        /**
         * True only until the first open task finishes, whether or not it succeeds; it is never
         * set back to true, so a reopen after an error does not make readers wait.
         */
        private boolean mDiskCacheStarting = true;
        /**
         * Both fields are static and shared by every Cache instance, and each new instance
         * overwrites them.
         */
        private static long DISK_CACHE_SIZE = 0;
        private static Context mainContext = null;

        public Cache(Context context) {
            Cache.mainContext = context;
            File cacheDir = getDiskCacheDir(mainContext, DISK_CACHE_SUBDIR);
            // The limit is the bytes already in the directory plus the free bytes on the file
            // system, computed once per construction; for example, 5 MB used and 200 MB free give
            // a 205 MB limit.
            Cache.DISK_CACHE_SIZE = countCacheSize(cacheDir);
            new InitDiskCacheTask().execute(cacheDir);
        }

        /**
         * A null url or bitmap is ignored, and a key that already has an entry is not rewritten.
         */
        public void addBitmapToCache(String url, Bitmap bitmap) {
            if(url != null && bitmap != null) {
                String imgCacheKey = App.getImgCacheKey(url);
                synchronized (mDiskCacheLock) {
                    // The cache is null while starting or after a failed write, so the bitmap is
                    // dropped without waiting, unlike in reads.
                    if (mDiskLruCache != null) {
                        OutputStream out = null;
                        try {
                            DiskLruCache.Snapshot snapshot = mDiskLruCache.get(imgCacheKey);
                            if (snapshot == null) {
                                DiskLruCache.Editor editor = mDiskLruCache.edit(imgCacheKey);
                                if (editor != null) {
                                    out = editor.newOutputStream(DISK_CACHE_INDEX);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, DEFAULT_COMPRESS_QUALITY, out);
                                    // The compressed bytes become visible under the key only after
                                    // this commit.
                                    editor.commit();
                                    out.close();
                                }
                            } else {
                                // For an existing entry, the snapshot's stream is just closed and
                                // the entry is left as it is.
                                snapshot.getInputStream(DISK_CACHE_INDEX).close();
                            }
                        } catch (Throwable tw) {
                            Log.e(this.getClass().getName(), "addBitmapToCache - " + tw);
                            // Any error while writing closes the cache, which aborts its pending
                            // edit, and reopens it in the background. The task holds the same
                            // lock, so it runs only after this block releases it.
                            try {
                                mDiskLruCache.close();
                            } catch (IOException e) {
                            }
                            mDiskLruCache = null;
                            File cacheDir = getDiskCacheDir(mainContext, DISK_CACHE_SUBDIR);
                            new InitDiskCacheTask().execute(cacheDir);
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }

        /**
         * A null or empty URL returns null without taking the lock. Otherwise it returns null on a
         * miss, a decode failure or a closed cache.
         */
        public Bitmap getBitmapFromDiskCache(String imgUrl) {
            Bitmap bitmap = null;

            if(Util.isNullOrEmpty(imgUrl))
                return bitmap;

            String imgCacheKey = App.getImgCacheKey(imgUrl);
            synchronized (mDiskCacheLock)
            {
                // Wait while disk cache is started from background thread
                while (mDiskCacheStarting)
                {
                    try
                    {
                        mDiskCacheLock.wait();
                    } catch (InterruptedException e) {
                    }
                }

                if (mDiskLruCache != null)
                {
                    InputStream inputStream = null;
                    try {
                        final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(imgCacheKey);
                        if (snapshot != null) {
                            inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                            if (inputStream != null) {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                            }
                        }
                    } catch (IOException e) {
                        Log.e(this.getClass().getName(), "getBitmapFromDiskCache - " + e);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
            return bitmap;
        }

        /**
         * Holds the lock for the whole open, so readers and writers block until it has finished.
         */
        class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
            @Override
            protected Void doInBackground(File... params) {
                synchronized (mDiskCacheLock) {
                    File cacheDir = params[0];
                    try
                    {
                        // Opens with an app version of 1 and one value per entry, using the
                        // DISK_CACHE_SIZE from the most recent construction.
                        mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE);
                    }
                    catch (Throwable tw)
                    {
                        Log.e(this.getClass().getName(), "InitDiskCacheTask", tw);
                    }
                    // Cleared even when the open failed, so waiting readers wake up and see a null
                    // cache instead of blocking forever.
                    mDiskCacheStarting = false; // Finished initialization
                    mDiskCacheLock.notifyAll(); // Wake any waiting threads
                    return null;
                }
            }
        }

        public static File getDiskCacheDir(Context context, String uniqueName) {
            final String cachePath = context.getCacheDir().getPath();
            return new File(cachePath + File.separator + uniqueName);
        }

        /**
         * Sums only the lengths of the direct children; it returns 0 when the directory cannot be
         * listed or does not exist.
         */
        private static long getCurrentCacheSize(final File dir) {
            if (dir.listFiles() == null) {
                return 0;
            }
            long size = 0;
            for (File file : dir.listFiles()) {
                size += file.length();
            }
            return size;
        }

        private static long getAvailableSize() {
            StatFs stat = new StatFs(Cache.mainContext.getCacheDir().getPath());
            // Both factors are widened to long before multiplying, to avoid int overflow; for
            // example, 4096 × 50,000 blocks gives 204,800,000 bytes.
            return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }

        private static long countCacheSize(File file) {
            long currentCache = getCurrentCacheSize(file);
            long availableSize = getAvailableSize();
            return currentCache + availableSize;
        }
    }

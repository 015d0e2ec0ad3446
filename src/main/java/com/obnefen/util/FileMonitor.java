/*
 * Polls watched files on a shared timer and passes those whose last-modified time changed to a
 * callback. watch adds files whose path matches no ignore pattern, cancel and clear remove them,
 * and each such change marks the cached array stale so check rebuilds it. The set, array and flag
 * are guarded by the fileSet lock; check schedules its own next run when it ends, and stop cancels
 * the pending run keyed by this monitor.
 */
package com.obnefen.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

public class FileMonitor
{
    public interface Callback
    {
        public void filesChanged(List changedFiles);
    }

    private class FileDesc
    {
        File file;
        long lastModified;

        FileDesc(File file)
        {
            this.file = file;
            this.lastModified = file.lastModified();
        }

        /**
         * Equality and hash use only the file, so cancel finds an entry with a fresh FileDesc, and
         * watching a file twice keeps the first entry and its recorded time.
         */
        public boolean equals(Object other)
        {
            if (other instanceof FileDesc)
                return file.equals(((FileDesc) other).file);
            return false;
        }

        public int hashCode()
        {
            return file.hashCode();
        }
    }

    private int interval;
    private Callback callback;
    private HashSet fileSet = new HashSet();
    private FileDesc[] files;
    private boolean fileSetChanged = true;
    private Pattern[] ignorePatterns;

    private Command job = new Command()
    {
        public void execute()
        {
            check();
        }
    };

    public FileMonitor(Callback callback,
                       int interval,
                       String[] ignorePatterns)
    {
        this.callback = callback;
        this.interval = interval;
        this.ignorePatterns = new Pattern[ignorePatterns.length];

        for (int i = 0; i < ignorePatterns.length; i++)
        {
            int flags = 0;

            if (File.separatorChar == '\\')
            {
                // Windows filesystem is case insensitive
                flags |= Pattern.CASE_INSENSITIVE;
            }

            this.ignorePatterns[i] = Pattern.compile(ignorePatterns[i], flags);
        }

        // Polling starts as soon as the monitor is constructed.
        TimerMap.sharedTimer().schedule(interval, this, job);
    }

    public void stop()
    {
        TimerMap.sharedTimer().cancel(this);
    }

    private void check()
    {
        synchronized (fileSet)
        {
            if (fileSetChanged)
            {
                files = new FileDesc[fileSet.size()];
                // The array holds the same FileDesc objects as the set, so times updated through
                // it survive a rebuild.
                fileSet.toArray(files);
            }

            ArrayList list = null;
            boolean changed = false;
            for (int i = 0; i < files.length; i++)
            {
                long lastModified = files[i].file.lastModified();
                if (lastModified != files[i].lastModified)
                {
                    if (list == null)
                        list = new ArrayList();

                    // status changed
                    files[i].lastModified = lastModified;
                    list.add(files[i].file);
                    changed = true;
                }
            }

            // The callback runs while the fileSet lock is held, so other threads calling watch,
            // cancel or clear wait until it returns.
            if (changed)
                callback.filesChanged(list);
        }

        // rerun this job 
        TimerMap.sharedTimer().schedule(interval, this, job);
    }

    /** Monitor polling interval.
     */
    public void setInterval(int interval)
    {
        // Takes effect when check next reschedules itself.
        this.interval = interval;
    }

    /** Monitor polling interval.
     */
    public int getInterval()
    {
        return interval;
    }

    public void watch(File file)
    {
        synchronized (fileSet)
        {
            String path = file.getPath();
            for (int i = 0; i < ignorePatterns.length; i++)
            {
                // matches needs the whole path to match the pattern, not just part of it.
                if (ignorePatterns[i].matcher(path).matches())
                {
                    return;
                }
            }

            fileSetChanged = true;
            fileSet.add(new FileDesc(file));
        }
    }

    public void cancel(File file)
    {
        synchronized (fileSet)
        {
            fileSetChanged = true;
            fileSet.remove(new FileDesc(file));
        }
    }

    public void clear()
    {
        synchronized (fileSet)
        {
            fileSetChanged = true;
            fileSet.clear();
            files = null;
        }
    }


    protected void finalize()
        throws Throwable
    {
        super.finalize();
        stop();
    }
}

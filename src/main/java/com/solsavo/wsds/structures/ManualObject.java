/*
 * Describes one downloadable manual and checks its local state by looking for files on external
 * storage. A finished download is detected by the manual file itself, and one in progress by a
 * marker file beside it.
 */
package com.solsavo.wsds.structures;

import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;

import java.io.File;
import java.io.Serializable;

public class ManualObject implements Serializable
{
    private static final long serialVersionUID = 8425971875408219441L;
    public String id;
    public String fileName;
    public String title;
    public String url;
    public long size;
    public long date;
    /**
     * Holds the last result of isDownloading; isDownloaded does not change it.
     */
    public boolean isDownloadingFlag = false;

    public ManualObject(String id, String fileName, String title, String url, long size, long date)
    {
        this.id = id;
        this.fileName = fileName;
        this.title = title;
        this.url = url;
        this.size = size;
        this.date = date;
    }

    /**
     * True only when fileName is non-empty and that file exists. The directory string is joined
     * directly to fileName with no separator added, and any exception counts as not downloaded.
     */
    public boolean isDownloaded()
    {
        boolean isDownloadedFlag = false;

        try
        {
            if ((General.NullToEmpty(this.fileName).length() > 0) && (new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY + this.fileName).exists()))
            {
                isDownloadedFlag = true;
            }
        }
        catch (Exception e)
        {
            isDownloadedFlag = false;
        }

        return isDownloadedFlag;
    }

    /**
     * Looks for the marker file fileName + ".downloading" that DownloadService writes. The result is
     * also stored in isDownloadingFlag.
     */
    public boolean isDownloading()
    {
        boolean isDownloadingFlag = false;

        try
        {
            if ((General.NullToEmpty(this.fileName).length() > 0) && (new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY + this.fileName + ".downloading").exists()))
            {
                isDownloadingFlag = true;
            }

            // Stored even when false, so a finished download clears an earlier true result.
            this.isDownloadingFlag = isDownloadingFlag;
        }
        catch (Exception e)
        {
            this.isDownloadingFlag = false;
        }

        return this.isDownloadingFlag;
    }
}

/*
 * Serves video rows from a folder, and query is the only method here that does anything.
 */
package com.android.video.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the device's media store, which Robolectric lacks: a ContentProvider for the
 * authority "media" that lists the video files in the folder named by the system property
 * "videos". It answers the path for "_data", the file name without its extension for "title"
 * and the length in ms from the MP4 header for "duration".
 */
public class MediaStoreStub extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // uri, selection, selectionArgs and sortOrder are ignored, and every call lists all
        // matching files in name order, unlike the device's media store, which filters and sorts
        // as asked.
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] files = new File(System.getProperty("videos", ".")).listFiles();
        if (files == null) {
            return cursor;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.toLowerCase().matches(".*\\.(mp4|m4v|mov|3gp)")) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Video.Media.DATA:
                        row[i] = file.getAbsolutePath();
                        break;
                    case MediaStore.Video.Media.TITLE:
                        row[i] = name.substring(0, name.lastIndexOf('.'));
                        break;
                    case MediaStore.Video.Media.DURATION:
                        row[i] = readDuration(file);
                        break;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Walks the boxes down to moov/mvhd and returns its duration over its timescale in ms, or 0
     * when the file has no movie header.
     */
    static long readDuration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long end = in.length();
            long position = 0;
            byte[] type = new byte[4];
            while (position + 8 <= end) {
                in.seek(position);
                long size = in.readInt() & 0xFFFFFFFFL;
                in.readFully(type);
                int header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - position;
                }
                String name = new String(type, StandardCharsets.US_ASCII);
                if (name.equals("moov")) {
                    end = position + size;
                    position += header;
                    continue;
                }
                if (name.equals("mvhd")) {
                    int version = in.readUnsignedByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    return timescale == 0 ? 0 : duration * 1000 / timescale;
                }
                if (size < header) {
                    break;
                }
                position += size;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, delete and update change nothing here and report that nothing was done, where
        // the device's media store carries them out.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

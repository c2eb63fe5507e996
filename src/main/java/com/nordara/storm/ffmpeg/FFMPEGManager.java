/*
 * Keeps its state only in static fields, so one set of values is shared by the whole process.
 * initialize fills the logger, path and enabled flag from Config; before it runs, getIfEnabled is
 * false and getFFMPEGPath is null. Tasks enter and leave the copy-on-write list through register
 * and unregister, while getTaskByID and callers of getTasks each walk a snapshot that later
 * changes do not alter.
 */
package com.nordara.storm.ffmpeg;

import com.nordara.storm.Config;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the transcoding tasks that run and tells whether transcoding is possible: it is enabled
 * when the configured ffmpeg path is an executable file.
 */
public class FFMPEGManager {
    private static final CopyOnWriteArrayList<FFMPEGUnit> tasks = new CopyOnWriteArrayList<>();
    private static boolean isInitialized = false;
    private static boolean isEnabled = false;
    private static String ffmpegPath;
    private static Logger logger;

    public static void initialize() {
        logger = LogManager.getLogger(FFMPEGManager.class);
        ffmpegPath = Config.getTranscoderSettings().getFFMPEGPath();
        // The null check comes first so no File is ever built from null, and a path that names
        // nothing also gives false.
        isEnabled = ffmpegPath != null && new File(ffmpegPath).canExecute();

        if (isEnabled) {
            logger.info("FFMPEG :: found at: " + ffmpegPath);
        } else {
            logger.warn("FFMPEG :: no executable at: " + ffmpegPath + " - transcoding is disabled");
        }
        isInitialized = true;
    }

    public static boolean getIfInitialized() {
        return isInitialized;
    }

    public static boolean getIfEnabled() {
        return isEnabled;
    }

    public static String getFFMPEGPath() {
        return ffmpegPath;
    }

    public static CopyOnWriteArrayList<FFMPEGUnit> getTasks() {
        return tasks;
    }

    /**
     * The task with the given id, or null.
     */
    public static FFMPEGUnit getTaskByID(int id) {
        // A linear scan that returns the first match, so if two tasks share an id the one
        // registered earlier is found.
        for (FFMPEGUnit task : tasks) {
            if (task.getID() == id) {
                return task;
            }
        }
        return null;
    }

    public static void registerFFMPEGTask(FFMPEGUnit task) {
        tasks.add(task);
    }

    public static void unregisterFFMPEGTask(FFMPEGUnit task) {
        tasks.remove(task);
    }
}

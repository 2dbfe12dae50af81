/*
 * Stores ProjectState as JSON in a file named after the crop path with ".json" appended. save and
 * update write the same way, overwriting any earlier file, while load parses the file with the
 * caller's Gson instance.
 */
package com.ralrodor.nature.photoframes.util;

import android.content.Context;

import com.google.gson.Gson;
import com.ralrodor.nature.photoframes.model.ProjectState;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/** The older editor's project state, kept as JSON beside each crop: "<crop path>.json". */
public class FileStore {

    public FileStore(Context context) {
    }

    public void save(String json, String path) {
        // The try-with-resources closes the writer; a failed write is only printed and not
        // rethrown, so callers get no sign of it.
        try (FileWriter out = new FileWriter(path + ".json")) {
            out.write(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Null when the crop has no saved state. */
    public ProjectState load(Gson gson, String path) throws IOException {
        File file = new File(path + ".json");
        if (!file.exists()) {
            return null;
        }
        try (FileReader in = new FileReader(file)) {
            return gson.fromJson(in, ProjectState.class);
        }
    }

    public void update(String json, String path) {
        save(json, path);
    }
}

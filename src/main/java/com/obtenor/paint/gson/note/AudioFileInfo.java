package com.obtenor.paint.gson.note;

import java.util.ArrayList;
import java.util.List;

/** The JSON in an audio file's trailer: the recording's id, name, time and flags. */
public class AudioFileInfo {
    public String uuid;
    public String name;
    public long time;
    public List<String> flags = new ArrayList<>();
}

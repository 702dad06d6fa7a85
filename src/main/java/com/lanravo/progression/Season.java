package com.lanravo.progression;

import java.util.Date;
import java.util.HashMap;

/**
 * One progression season. jsonString holds the element as the server sent it.
 */
public class Season {
    public String id;
    public Date startTime;
    public Date endTime;
    public String seasonName;
    public String description;
    public boolean isActive;
    public HashMap<String, String> seasonParams;
    public int seasonIndex;
    public String jsonString;
}

// Stand-in for the social network's user type: a user of the network as it hands one over, its name
// and the properties the network keeps for it (the game keeps a neighbour's farm there).
package com.solsatra.android2d.socialnetwork;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
    private final Map<String, Object> properties = new HashMap<>();
    private String name;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Object getProperty(String key) { return properties.get(key); }

    public void setProperty(String key, Object value) { properties.put(key, value); }
}

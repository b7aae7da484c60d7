// Stands in for the host's shader library of a GL context (rs.lib.mp.gl.Shaders): the programs sprites draw with, looked up by name (nothing is drawn here).
package rs.lib.mp.gl;

import java.util.HashSet;
import java.util.Set;

public class Shaders {
    private final Set<String> names = new HashSet<>();

    public String get(String name) {
        names.add(name);
        return name;
    }

    public boolean has(String name) {
        return names.contains(name);
    }
}

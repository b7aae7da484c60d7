// Stands in for the host's skeleton load task (rs.lib.mp.spine.SpineLoadTask): of the skeleton archive "assets://<dir>/<zip>.zip"
// the first skeleton named ("<skeleton>.skel", else the archive's own name) is read as the plain-text placeholder asset
// "<dir>/<skeleton>.events" from the class path (missing art is a blank placeholder), giving a loaded SpineObject.
package rs.lib.mp.spine;

import rs.core.task.Task;
import rs.lib.mp.gl.Renderer;
import spinemanager.SpineManager;

public class SpineLoadTask extends Task {
    private final Renderer renderer;
    private final SpineManager spineManager;
    private final String fileName;
    private final String assetSource;
    private final String[] skinNames;
    private SpineObject spineObject;

    public SpineLoadTask(Renderer renderer, SpineManager spineManager, String fileName, String assetSource, String[] skinNames) {
        this.renderer = renderer;
        this.spineManager = spineManager;
        this.fileName = fileName;
        this.assetSource = assetSource;
        this.skinNames = skinNames;
    }

    public SpineLoadTask(Renderer renderer, SpineManager spineManager, String fileName) {
        this(renderer, spineManager, fileName, "", new String[0]);
    }

    public String getFileName() {
        return fileName;
    }

    public String getAssetSource() {
        return assetSource;
    }

    public String[] getSkinNames() {
        return skinNames;
    }

    /** The class-path resource of the placeholder asset for a skeleton url. */
    public static String resourcePathOf(String url) {
        String path = url;
        int scheme = path.indexOf("://");
        if (scheme >= 0) path = path.substring(scheme + 3);
        while (path.startsWith("/")) path = path.substring(1);
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/')) path = path.substring(0, dot);
        return path + ".events";
    }

    public static String skeletonNameOf(String url) {
        String path = resourcePathOf(url);
        return path.substring(path.lastIndexOf('/') + 1, path.length() - ".events".length());
    }

    @Override
    protected void doStart() {
        String path = resourcePathOf(fileName);
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        String name = skeletonNameOf(fileName);
        if (skinNames != null && skinNames.length > 0) {
            name = skinNames[0].endsWith(".skel") ? skinNames[0].substring(0, skinNames[0].length() - 5) : skinNames[0];
        }
        SpineObject loaded = new SpineObject(renderer, spineManager);
        loaded.setSkeletonData(SpineSkeletonData.load(dir + name + ".events", name));
        spineObject = loaded;
        done();
    }

    public SpineObject getObj() {
        return spineObject;
    }
}

// Stands in for the host's task that downloads a landscape's skeleton: nothing is downloaded here, the placeholder asset
// of the file name is read from the class path like SpineLoadTask does.
package landscape;

import rs.core.task.Task;
import rs.lib.mp.spine.SpineLoadTask;
import rs.lib.mp.spine.SpineObject;

public class SpineDownloadForLandscapeTask extends Task {
    private final Landscape landscape;
    private final SpineLoadTask loadTask;

    public SpineDownloadForLandscapeTask(Landscape landscape, String assetSource, String[] skinNames, String fileName, int flags) {
        this.landscape = landscape;
        this.loadTask = new SpineLoadTask(landscape.getRenderer(), landscape.getSpineManager(), fileName, assetSource, skinNames);
    }

    @Override
    protected void doStart() {
        loadTask.start();
        if (loadTask.isSuccess()) done();
        else errorFinish("Cannot load " + loadTask.getFileName());
    }

    public SpineObject getObj() {
        return loadTask.getObj();
    }
}

// Stands in for the host's landscape part base (landscapes.ViewBounds): a part of a landscape with its own container on the
// landscape's stage; the host drives its lifecycle (preload, init, attach, play, events, detach, dispose) through the do* hooks.
package landscapes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import landscape.Landscape;
import landscape.LandscapeContext;
import landscape.LandscapeDelta;
import landscapecontext.LandscapeContextDelta;
import rs.core.event.DeltaEvent;
import landscape.LandscapeView;
import rs.core.task.Task;
import rs.lib.mp.gl.Renderer;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.KeyEvent;
import rs.lib.mp.pixi.Stage;
import yo.lib.mp.model.landscape.LandscapeInfo;

public abstract class ViewBounds {
    private Landscape landscape;
    private ViewBounds parentPart;
    private final List<ViewBounds> pieces = new ArrayList<>();
    private Container content;
    private final Function1<DeltaEvent, Unit> onContextChange = e -> {
        LandscapeContextDelta d = (LandscapeContextDelta) e.getDelta();
        tickGroups(new LandscapeDelta(d.all, d.weather || d.wind, d.season, d.light));
        return Unit.INSTANCE;
    };
    private final String path;
    private final Container container;
    private boolean initialized;
    private boolean attached;
    private boolean paused;
    private boolean disposed;

    public ViewBounds(Landscape landscape, String path) {
        this.landscape = landscape;
        this.path = path;
        this.container = new Container(path);
        landscape.addPart(this);
    }

    /** A part made by path alone; the landscape (or the parent part) it is added to gives it its landscape. */
    public ViewBounds(String path) {
        this.path = path;
        this.container = new Container(path);
    }

    public void setLandscape(Landscape value) {
        landscape = value;
        for (ViewBounds piece : pieces) piece.setLandscape(value);
    }

    /** Adds a child part: it attaches, plays and goes with this one. */
    public void add(ViewBounds piece) {
        piece.parentPart = this;
        pieces.add(piece);
        if (landscape != null) piece.setLandscape(landscape);
    }

    public ViewBounds getParentPart() {
        return parentPart;
    }

    /** The part's content symbol, built on attach from its placeholder "<landscape dir>/<path>.symbol"; null without one. */
    public Container getContent() {
        return content;
    }

    public Container requireContent() {
        if (content == null) throw new IllegalStateException("No content in " + path);
        return content;
    }

    public LandscapeContext getContext() {
        return landscape.getContext();
    }

    public float getScale() {
        return container.getScale();
    }

    private Container loadContent() {
        String dir = landscape.getDirUrl().replace("assets://", "");
        InputStream in = ViewBounds.class.getClassLoader().getResourceAsStream(dir + "/" + path + ".symbol");
        if (in == null) return null;
        Container symbol = new Container(path);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.isBlank()) symbol.addChild(new Container(line.trim()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the symbol " + path, e);
        }
        return symbol;
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public LandscapeView getLandscapeView() {
        return landscape.getView();
    }

    public String getPath() {
        return path;
    }

    public LandscapeInfo getInfo() {
        return landscape.getInfo();
    }

    public Stage getStage() {
        return landscape.getStage();
    }

    public Renderer getRenderer() {
        return landscape.getRenderer();
    }

    public Container getContainer() {
        return container;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPlay() {
        return !paused;
    }

    public boolean isDisposed() {
        return disposed;
    }

    // --- called by the host ---

    public Task createPreloadTask() {
        Task t = doCreatePreloadTask();
        return t != null ? t : new Task();
    }

    public void init() {
        if (initialized) return;
        initialized = true;
        doInit();
    }

    public void attach() {
        if (attached) return;
        if (!initialized) init();
        if (parentPart == null) landscape.getStage().addChild(container);
        attached = true;
        doAfterAttach();
        if (content == null) content = loadContent();
        if (content != null && content.getParent() == null) container.addChild(content);
        for (ViewBounds piece : pieces) piece.attach();
        buildGroups();
        getContext().getOnChange().add(onContextChange);
        landscape.getView().getSky().getOnChange().add(onContextChange);
    }

    public void detach() {
        if (!attached) return;
        doDetach();
        getContext().getOnChange().remove(onContextChange);
        landscape.getView().getSky().getOnChange().remove(onContextChange);
        updateGroups();
        for (ViewBounds piece : pieces) piece.detach();
        if (container.getParent() != null) container.getParent().removeChild(container);
        attached = false;
    }

    public void setPlay(boolean play) {
        if (paused == !play) return;
        paused = !play;
        doPlay(play);
        for (ViewBounds piece : pieces) piece.setPlay(play);
        onVisibilityChanged(play);
    }

    public void keyEvent(KeyEvent e) {
        doKeyEvent(e);
    }

    /** Routes a special event to doSpecialEvent; true when it was handled. */
    public boolean specialEvent(String name) {
        return doSpecialEvent(name);
    }

    /** A second dispose reaches doDispose again: the part decides what that does (the village part throws). */
    public void dispose() {
        if (attached) detach();
        detachListener();
        for (ViewBounds piece : pieces) piece.dispose();
        doDispose();
        disposed = true;
    }

    // --- hooks ---

    /** After attach, once the content is there. */
    protected void buildGroups() {
    }

    /** On detach. */
    protected void updateGroups() {
    }

    /** On dispose. */
    protected void detachListener() {
    }

    /** On a change of the landscape context (wind and weather read as weather). */
    protected void tickGroups(LandscapeDelta delta) {
    }

    /** On a change of play. */
    protected void onVisibilityChanged(boolean value) {
    }

    protected Task doCreatePreloadTask() {
        return null;
    }

    protected void doInit() {
    }

    protected void doAfterAttach() {
    }

    protected void doDetach() {
    }

    protected void doPlay(boolean isPlay) {
    }

    protected void doKeyEvent(KeyEvent e) {
    }

    protected boolean doSpecialEvent(String name) {
        return false;
    }

    /** Base cleanup: the part's container and what is left in it. */
    protected void doDispose() {
        container.dispose();
    }
}

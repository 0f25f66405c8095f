/*
 * Side-bar pane that shows reference data for one compound in a WebView loading a bundled
 * reference page. Setting the compound reloads the page data: metadata goes to the page's
 * setMetaCompound at once, while the structure is fetched on a StructureLoader thread and then
 * placed in structureProperty on the FX thread, whose invalidation sends it to setStructure. Each
 * time a page load succeeds, installCallbacks puts a callback object on the window and repeats
 * this reload, so data set during loading still arrives. Subclasses extend installCallbacks and
 * read structureProperty, and dispose removes the listeners and empties the page.
 */
package bratenia.ccma.app.ui.refpane;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.sidebar.SideBarItem;
import bratenia.ccma.metacompound2.ChemicalSource;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.model.math.DesktopUtils;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import proguard.annotation.KeepPublicClassMembers;

public class RefPane
    extends Region
{

    public final static SideBarItem             SIDEBAR_ENTRY        = new SideBarItem(CommonMessages.refPaneSideBarName$, "refpane", ImageUtils.loadImage("/graphics/icons/common/refpane/24x24/reference.pane.png"), 20);
    private static final String                 REFERENCE_URL        = ResourceUtils.findResource("/html/reference.html").toExternalForm();
    private final RefPaneCallback               callback             = new RefPaneCallback();
    private final ObjectProperty<MetaCompound>  compoundProperty     = new UniqueObjectProperty<MetaCompound>(MetaCompound.UNKNOWN)
    {

        public void setCompound(MetaCompound compound)
        {
            // A null compound throws here; the public setCompound maps null to UNKNOWN before
            // reaching this setter, and UNKNOWN clears the page data.
            Preconditions.checkNotNull(compound);
            super.set(compound);
        }

        @Override
        protected void invalidated()
        {
            reloadPage();
        }

        @Override
        public void set(MetaCompound obj)
        {
            setCompound(obj);
        }

    };
    /**
     * Holds the current structure as an SVG String or a byte array; the empty string means no
     * structure, and each change is passed to setStructure.
     */
    private final ObjectProperty<Object>        structureProperty    = new SimpleObjectProperty<Object>("") {
        @Override
        protected void invalidated()
        {
            setStructure(get());
        }
    };
    /**
     * Held by each StructureLoader while it fetches, so only one fetch runs at a time.
     */
    private final Object                        lock                 = new Object();
    private final WebView                       webView              = new WebView();
    private       ChangeListener<Worker.State>  stateListener;
    private       KeyHandler                    keyHandler;

    public RefPane()
    {
        setPrefWidth(UiScale.scale(21.0));
        configureView();
        registerHandlers();
        // Handlers are registered before the load starts, so the first SUCCEEDED state reaches
        // installCallbacks.
        webView.getEngine().load(REFERENCE_URL);
    }

    public void dispose()
    {
        WebEngine engine = webView.getEngine();
        JSObject window = getWindow();
        if (window != null)
            window.removeMember("refPaneCallback");
        unregisterHandlers();
        // Loading empty content replaces the reference page after the callback and handlers have
        // been removed.
        engine.loadContent("");
    }

    public final ObjectProperty<MetaCompound> compoundProperty()
    {
        return (compoundProperty);
    }

    public final MetaCompound getCompound()
    {
        return compoundProperty().get();
    }

    public final void setCompound(MetaCompound compound)
    {
        compoundProperty().set((compound == null) ? MetaCompound.UNKNOWN : compound);
    }

    protected final ObjectProperty<Object> structureProperty()
    {
        return (structureProperty);
    }

    protected final WebView getWebView()
    {
        return (webView);
    }

    protected Object compoundFromId(long metaCompoundId)
    {
        // Subclasses may override this; whatever it returns is later passed to setStructure, which
        // accepts only a String or a byte array and throws for anything else.
        return MetaCompoundManager.getStructureData(metaCompoundId);
    }

    protected void installCallbacks()
    {
        JSObject window = getWindow();
        if (window != null)
        {
            window.setMember("refPaneCallback", callback);
            // Page calls to console.log are redirected to refPaneCallback.log, so they end up in
            // the application log.
            webView.getEngine().executeScript("console.log = function(message)\n" +
                "{\n" +
                "    refPaneCallback.log(message);\n" +
                "};");
        }
        else
            Log.logObject("Warning: unable to set callback on window!");
        // Reloading here sends any compound that was set while the page was still loading.
        reloadPage();
    }

    @Override
    protected void layoutChildren()
    {
        List<Node>     children    = getManagedChildren();
        double         width       = getWidth();
        double         height      = getHeight();
        double         top         = getInsets().getTop();
        double         right       = getInsets().getRight();
        double         left        = getInsets().getLeft();
        double         bottom      = getInsets().getBottom();
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
            Node child = children.get(i);
            // Each managed child fills the area inside the insets, centered, with its baseline at
            // half the pane's height.
            layoutInArea(child, left, top,
                        width - left - right,
                        height - top - bottom,
                        height / 2d,
                        HPos.CENTER,
                        VPos.CENTER);
        }
    }

    protected final JSObject getWindow()
    {
        JSObject win = null;
        // Before any document has loaded getDocument returns null, so the window is null and
        // callers skip their page calls.
        JSObject doc = (JSObject)webView.getEngine().getDocument();
        if (doc != null)
        {
            win = (JSObject)doc.eval("window");
            assert (win != null);
        }
        return win;
    }

    protected final boolean isLoading()
    {
        FxThread.assertThread(true);
        // Must be called on the FX thread; only the RUNNING state counts as loading, so a failed
        // or cancelled load reads as not loading.
        return(webView.getEngine().getLoadWorker().getState() == Worker.State.RUNNING);
    }

    private void configureView()
    {
        // Page text is scaled by the default font size over 16 and by the UI scale: a default size
        // of 12 with scale 1.0 gives 0.75.
        webView.setFontScale(Font.getDefault().getSize() / 16 * UiScale.SCALE);
        webView.setContextMenuEnabled(false);
        getChildren().addAll(webView);
    }

    private void reloadPage()
    {
        WebEngine engine = webView.getEngine();
        // If another document is showing, the reference page is loaded again first.
        if (engine.getDocument() != null && ! engine.getDocument().getDocumentURI().endsWith("/html/reference.html"))
            engine.load(REFERENCE_URL);
        // While a load runs nothing is sent here; installCallbacks calls this method again once
        // the load succeeds.
        if (! isLoading())
        {
            MetaCompound compound = compoundProperty.get();
            updateMetaCompound();
            // For UNKNOWN no loader starts, and the empty-string structure clears the page.
            if (compound != MetaCompound.UNKNOWN)
                new StructureLoader(compound.getId()).start();
            else
                structureProperty.set("");
        }
    }

    private void registerHandlers()
    {
        WebEngine engine = webView.getEngine();
        stateListener = (obs, oldS, newS) ->
        {
            // Only a successful load installs callbacks; other states are ignored.
            if (newS == Worker.State.SUCCEEDED)
                installCallbacks();
        };
        engine.getLoadWorker().stateProperty().addListener(stateListener);
        keyHandler = evt ->
        {
            // F5 reloads the page, and its success reinstalls callbacks and resends the data; F4
            // prints the page source only in debug mode.
            if (evt.getCode() == KeyCode.F5)
                engine.reload();
            else if (ResourceUtils.isDebugMode() && (evt.getCode() == KeyCode.F4))
                engine.executeScript("printSource()");
        };
        addEventHandler(KeyEvent.KEY_PRESSED, keyHandler);
        engine.setOnAlert(evt ->
        {
            Log.logObject("WebView Alert: " + evt.getData());
        });
    }

    private void unregisterHandlers()
    {
        webView.getEngine().getLoadWorker().stateProperty().removeListener(stateListener);
        removeEventHandler(KeyEvent.KEY_PRESSED, keyHandler);
        webView.getEngine().setOnAlert(null);
    }

    private void updateMetaCompound()
    {
        MetaCompound compound = compoundProperty.get();
        JsonObject json = null;
        // For UNKNOWN the json stays null, and setMetaCompound receives null.
        if (compound != MetaCompound.UNKNOWN)
        {
            json = new JsonObject()
                .add("commonName", compound.getName())
                .add("iupacName", compound.getDescription())
                .add("alternateNames", new JsonArray())
                .add("molecularFormula", compound.getFormulaName())
                .add("molecularWeight", (compound.getFormula().isEmpty() ? Json.NULL : Json.value(compound.getFormula().getValue())))
                .add("primaryCasNumber", compound.getFormulaLabel())
                .add("alternateCasNumbers", new JsonArray())
                .add("inchiKey", compound.getNotes())
                .add("inchiString", compound.getSource())
                .add("smilesCode", compound.getLicense())
                .add("additionalInfo", new JsonArray())
                .add("externalDBRefs", new JsonArray());
            for (String name: compound.getTags())
                json.get("alternateNames").asArray().add(name);
            for (String key: compound.getKeywords())
                json.get("alternateCasNumbers").asArray().add(key);
            // Properties are copied into a TreeMap so they reach the page sorted by name.
            for (Map.Entry<String, String> entry: new TreeMap<>(compound.getProperties()).entrySet())
                json.get("additionalInfo").asArray().add(new JsonObject().add("name", entry.getKey()).add("info", entry.getValue()));
            for (Map.Entry<ChemicalSource, String> entry: compound.getAtomLabels().entrySet())
            {
                final String linkName;
                final String linkUrl;
                ChemicalSource nameFmt = entry.getKey();
                String lnk;
                switch (entry.getKey())
                {
                    case KEGG:      lnk = CommonMessages.refPaneExtRefKeggLinkName$; break;
                    case CHEBI:     lnk = CommonMessages.refPaneExtRefChebiLinkName$; break;
                    case PUBCHEM:   lnk = CommonMessages.refPaneExtRefPubchemLinkName$; break;
                    case HMDB:      lnk = CommonMessages.refPaneExtRefHmdbLinkName$; break;
                    default:        lnk = null;
                }
                // Each external reference gets a link name from the message for its source and a
                // URL built by filling the source's URL format with the entry's value.
                linkName = CommonMessages.printf(lnk, entry.getKey().getDisplayName());
                linkUrl = CommonMessages.printf(nameFmt.getUrlFormat(), entry.getValue());
                json.get("externalDBRefs").asArray().add(new JsonObject().add("linkName", linkName).add("linkUrl", linkUrl));
            }
        }
        JSObject win = getWindow();
        if (win != null)
            win.call("setMetaCompound", json);
        else
            Log.logObject("Warning: window not available to set the MetaCompound on.");
    }

    private void setStructure(Object obj)
    {
        // Null is rejected before any type check.
        Preconditions.checkNotNull(obj);
        JsonObject json;
        String data = null;
        if (obj instanceof String)
        {
            // the empty-string sentinel clears the structure
            data = (obj == "") ? null : (String)obj;
            json = new JsonObject().add("svg", data);
        }
        else if (obj instanceof byte[])
        {
            // Image bytes become a base64 data URL: bytes 1, 2, 3 give "data:image;base64,AQID".
            data = "data:image;base64," + Base64.getEncoder().encodeToString((byte[])obj);
            json = new JsonObject().add("img", data);
        }
        else
            throw (new UnsupportedOperationException());
        JSObject win = getWindow();
        if (win != null)
            win.call("setStructure", json);
        else
            Log.logObject("Warning: window not available to set structure on.");
    }

    @KeepPublicClassMembers
    public static class RefPaneCallback
    {
        public void browse(String url)
        {
            try
            {
                // A malformed URL or a failure to open it is caught, logged and passed to the
                // current thread's uncaught-exception handler.
                DesktopUtils.browse(URI.create(url));
            }
            catch (Throwable t)
            {
                Log.logObject("Error encountered opening link:");
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
            }
        }

        public void log(String message)
        {
            Log.logObject(message);
        }

    }

    private class StructureLoader
        extends NamedThread
    {

        private final long   compoundId;
        final RefPane owner;

        public StructureLoader(long compoundId)
        {
            super("RefPaneStructureLoadingThread");
            this.owner = RefPane.this;
            this.compoundId = compoundId;
        }

        @Override
        public void run()
        {
            super.run();
            synchronized (lock)
            {
                final Object structure;
                // The compound is checked on this thread before fetching; an outdated id skips the
                // fetch and leaves the structure unchanged.
                final boolean isCurrent = (compoundId == owner.compoundProperty.get().getId());
                if (isCurrent)
                    structure = owner.compoundFromId(compoundId);
                else
                    structure = "";
                FxThread.runLater(() ->
                {
                    // Rechecked on the FX thread because the compound may have changed, or a new
                    // load may have started, during the fetch; a stale result is dropped.
                    if (isCurrent && (compoundId == owner.compoundProperty.get().getId()) && (! owner.isLoading()))
                    {
                        structureProperty.set(structure);
                    }
                });
            }
        }

    }

}

/*
 * Keeps the edited compound's output file and the refcards folder in step with the compound name
 * and a preference. On construction, and whenever the name or document file changes, it assigns a
 * unique default file name unless the compound already has a real read-only location. On
 * construction, and whenever the override-location preference changes, it points the location
 * store at that directory. Both listeners stay registered until dispose is called.
 */
package bratenia.ccma.refeditor.refcards;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.metacompound3.RefCardModule;
import bratenia.ccma.metacompound3.RefEditorMessages;
import bratenia.ccma.metacompound.model.MetaCompound;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class RefCardsController
    implements StateListener, PreferenceListener
{
    private final RefCardModule editor;

    public RefCardsController( RefCardModule editor )
    {
        // A null editor is rejected before any listener is registered.
        if( editor == null )
        {
            throw new IllegalArgumentException();
        }
        this.editor = editor;
        // Registration happens first, then both derived values are computed once so they hold
        // before any change event arrives.
        register();
        ensureDefaultOutputFile();
        applyOverrideLocation();
    }

    public void dispose()
    {
        unregister();
    }

    private void register()
    {
        editor.getRefCard().addListener( this, MetaCompound.Property.COMMON_NAME, DocumentState.DocumentEvent.DOCUMENT_FILE);
        Prefs.addListenerFor( this, "platform.refcards.override.location" );
    }

    private void unregister()
    {
        editor.getRefCard().removeListener( this );
        Prefs.removeListener( this );
    }

    @Override
    public void stateChanged( Object state )
    {
        // A name change and a file change lead to the same recalculation.
        if( state.equals( MetaCompound.Property.COMMON_NAME ) || state.equals( DocumentState.DocumentEvent.DOCUMENT_FILE ))
        {
            ensureDefaultOutputFile();
        }
    }

    @Override
    public void preferenceChanged( String key )
    {
        if( key.equals( "platform.refcards.override.location" ) )
        {
            applyOverrideLocation();
        }
    }

    private void ensureDefaultOutputFile()
    {
        MetaCompound compound = editor.getRefCard();
        DocumentState.DocumentLocation location = compound.getFile();

        // A default is skipped only when there is a location, it is not the virtual file, and it
        // is read-only. For example, a null location gives true, a writable real path gives true,
        // and a read-only real path gives false.
        boolean needsDefault = !( location != null && !location.getPath().equals( OpenDocumentCommand.VIRTUAL_FILE ) && location.isReadOnly() );
        if( needsDefault )
        {
            String commonName = compound.getCommonName();
            // Blank covers a null, empty or whitespace-only common name, in which case the
            // localized default file name is used.
            if( StringUtils2.isBlank( commonName ) )
            {
                commonName = RefEditorMessages.openMetaCompoundDefaultNewFilename$;
            }
            // Combines the name with the XMC file extension and has FileUtils make it unique; the
            // result is a bare file name, not a full path.
            String newName = FileUtils.makeUniqueName( commonName, FileType.XMC.getExtension(), (String[])null );
            // The new location is marked as not read-only.
            compound.setFile( new DocumentState.DocumentLocation( Paths.get( newName ), false ) );
        }
    }

    private void applyOverrideLocation()
    {
        Path newPath = Paths.get( Prefs.getString( "platform.refcards.override.location" ) );
        // The flag is true only when the override directory does not exist yet.
        editor.getRefCard().setEnsureRefcardFolderExists( !Files.exists( newPath ) );
        editor.getLocationStore().setDirectory( newPath );
    }
}

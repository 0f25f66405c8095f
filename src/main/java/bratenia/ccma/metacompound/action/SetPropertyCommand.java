/*
 * Undoable command that sets one Property of the module's MetaCompound model and records the old
 * value so that an inverse command can restore it. The constructor picks the undo and redo menu
 * names from the property. Then run checks the value's type, applies the value only when it
 * differs from the current one, and otherwise flags the command as a no-op. createInverse builds a
 * twin command that carries the recorded value.
 */
package bratenia.ccma.metacompound.action;

import bratenia.ccma.experiment.Formula;
import bratenia.ccma.metacompound3.RefCardModule;
import bratenia.ccma.metacompound3.RefEditorMessages;
import bratenia.ccma.metacompound.model.MetaCompound;
import bratenia.ccma.metacompound.model.MetaCompound.Property;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.Map;

/** Undoable change of a single property of the edited metacompound. */
public final class SetPropertyCommand extends BackgroundTask
{
    //---------- Private Instance Variables --------

    private final RefCardModule application;
    private final Property property;
    private final Object value;
    /**
     * Set by run when the model changes and left unset when nothing changed, so the inverse then
     * restores null.
     */
    private Object previousValue;

    //---------- Constructors --------

    /** Create the command. */
    public SetPropertyCommand(final RefCardModule application, final Property property, final Object value)
    {
        this(application, property, value, false);
    }

    /** Create the command. */
    private SetPropertyCommand(final RefCardModule application, final Property property, final Object value, final boolean redo)
    {
        // redo is false from the public constructor and comes from createInverse for inverse
        // commands.
        super(true, true, redo);

        Preconditions.checkNotNull(application);
        Preconditions.checkNotNull(property);

        this.application = application;
        this.property = property;
        this.value = value;

        // Only the five editable properties get menu names; ENSURE_REFCARD_FOLDER_EXISTS falls to
        // the default branch, so the command cannot be built for it.
        switch (this.property)
            {
                case CCID:
                    this.setUndoName(RefEditorMessages.changeCcidUndoMenuName$);
                    this.setRedoName(RefEditorMessages.changeCcidRedoMenuName$);
                    break;

                case COMMON_NAME:
                    this.setUndoName(RefEditorMessages.changeNameUndoMenuName$);
                    this.setRedoName(RefEditorMessages.changeNameRedoMenuName$);
                    break;

                case MOL_WEIGHT:
                    this.setUndoName(RefEditorMessages.changeWeightUndoMenuName$);
                    this.setRedoName(RefEditorMessages.changeWeightRedoMenuName$);
                    break;

                case MOL_FORMULA:
                    this.setUndoName(RefEditorMessages.changeFormulaUndoMenuName$);
                    this.setRedoName(RefEditorMessages.changeFormulaRedoMenuName$);
                    break;

                case OPT_FIELDS:
                    this.setUndoName(RefEditorMessages.changeOptFieldUndoMenuName$);
                    this.setRedoName(RefEditorMessages.changeOptFieldRedoMenuName$);
                    break;

                default:
                    throw new IllegalStateException("unhandled state property!");
            }
    }

    //---------- Public Methods --------

    @Override
    public void run()
    {
        super.run();

        // The model is read and changed only after this FX-thread check passes.
        FxThread.assertThread(true);

        MetaCompound mc = this.application.getRefCard();
        boolean changed = false;

        switch (this.property)
            {
                case CCID:
                    // Each case checks the value's type before comparing it with the current one.
                    Preconditions.checkArgument(value == null || value instanceof Long);
                    if (!ObjectUtils.equal(mc.getCcid(), this.value))
                        {
                            this.previousValue = mc.getCcid();
                            mc.setCcid((Long)this.value);
                            changed = true;
                        }
                    break;

                case COMMON_NAME:
                    Preconditions.checkArgument(value == null || value instanceof String);
                    if (!ObjectUtils.equal(mc.getCommonName(), this.value))
                        {
                            this.previousValue = mc.getCommonName();
                            mc.setCommonName((String)this.value);
                            changed = true;
                        }
                    break;

                case MOL_WEIGHT:
                    // Null fails this check, matching setMolWeight, which rejects null.
                    Preconditions.checkArgument(value instanceof Formula);
                    if (!ObjectUtils.equal(mc.getMolWeight(), this.value))
                        {
                            this.previousValue = mc.getMolWeight();
                            mc.setMolWeight((Formula)this.value);
                            changed = true;
                        }
                    break;

                case MOL_FORMULA:
                    Preconditions.checkArgument(value == null || value instanceof String);
                    if (!ObjectUtils.equal(mc.getMolFormula(), this.value))
                        {
                            this.previousValue = mc.getMolFormula();
                            mc.setMolFormula((String)this.value);
                            changed = true;
                        }
                    break;

                case OPT_FIELDS:
                    Preconditions.checkArgument(value == null || value instanceof Map);

                    // OPT_FIELDS is set first and compared afterwards because setOptFields drops
                    // blank values: for old {CAS: "x"} and new {CAS: "x", IUPAC: ""} the stored
                    // map is still {CAS: "x"}, so nothing changed and previousValue is cleared.
                    // getOptFields returns a copy, so the set does not alter the saved old map.
                    this.previousValue = mc.getOptFields();
                    mc.setOptFields((Map<MetaCompound.OptField, String>)this.value);

                    if (!ObjectUtils.equal(mc.getOptFields(), this.previousValue))
                        {
                            changed = true;
                        }
                    else
                        {
                            this.previousValue = null;
                        }
                    break;

                default:
                    throw new IllegalStateException("unhandled state property!");
            }

        // A no-op, such as renaming to the current name, is reported through setNoOp.
        this.setNoOp(!changed);

        if (changed)
            {
                // Only a real change marks the document as needing a save.
                mc.setSaveNeeded(true);
            }
    }

    @Override
    public Command createInverse()
    {
        // The inverse carries the recorded old value, and its redo flag is the negation of this
        // command's isUndo().
        return new SetPropertyCommand(this.application, this.property, this.previousValue, !this.isUndo());
    }
}

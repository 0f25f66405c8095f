package bratenia.utils.command;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import bratenia.utils.log.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * <code>UndoHistory</code> is used to keep track of the 
 * <code>{@link Command}</code>s being run by a 
 * <code>{@link CommandInvoker}</code> along with the undo/redo history. 
 * After each recorded command, the undo stack is trimmed to keep
 * it within the bounds specified at construction. 
 * All public methods are synchronized, so the UI, 
 * for example, does not need to worry about concurrent recording operations.
 */
public final class UndoHistory 
{
	private final LinkedList<Command> undoStack = Lists.newLinkedList();
	private final LinkedList<Command> redoStack = Lists.newLinkedList();
	private final int maxSize;

	/**
	 * Constructs a <code>UndoHistory</code> of the specified size.
	 * 
	 * @param maxSize Positive int. The number of Command objects on the undo
	 *                stack will be no bigger than this parameter.
	 */
	UndoHistory(int maxSize) {
		Preconditions.checkArgument(maxSize > 0);
		this.maxSize = maxSize;
	}
	
	/**
	 * Adds the command to the history. This will clear the redo stack. Then, if
	 * the command's inverse is not null, it is merged into the last entry on
	 * the undo stack or added as a new entry; a null inverse clears the undo stack.
	 *  
	 * @param command a command to record in history.
	 * @throws IllegalArgumentException if command is null.
	 */
	synchronized void record(Command command) {
		if (command == null) {
			throw new IllegalArgumentException("null param received");
		}

		Command inverse = command.getInverse();

		redoStack.clear();

		// The redo stack is already cleared here, and an invalid pair then clears the undo stack
		// as well.
		if (!validatePair(command, inverse)) {
			Log.logObject("ERROR: can't record invalid undo/redo pair: " + command);
			takeSnapshot();

		} else if (inverse == null) {
			// A command with no inverse cannot be undone, so nothing before it can be undone
			// either.
			undoStack.clear();

		} else if (undoStack.isEmpty()) {
			undoStack.addLast(inverse);

		} else {
			// the previous valid inverse should always be at the end.
			Command previousInverse = undoStack.getLast();
			// Merging lets runs of similar commands, such as repeated edits, collapse into one
			// undo step.
			if (!previousInverse.mergeWith(inverse)) {
				// merge failed, so add it as another undo step
				undoStack.addLast(inverse);
			}
		}
		
		// Only the undo stack is trimmed. With a redo stack present the combined size can exceed
		// maxSize, for example 100 undo and 3 redo.
		trimToMax();
		assert(size() <= getMaxSize());
	}

	/**
	 * Removes the last command from the undo history and puts its inverse
	 * onto the redo history.
	 * 
	 * <br>
	 * This is a package method. Calling it out-of-sequence can cause
	 * a Command to be removed from history without it being executed or undone,
	 * which may result in the model and its file being different. Use
	 * <code>CommandInvoker.undo()</code> instead.
	 */
	synchronized void undo() {
		if (getUndoCommand() == null) {
			Log.logObject("ERROR: can't record non-existant UNDO command!");
			takeSnapshot();

		} else {
			Command command = undoStack.removeLast();
			Command inverse = command.getInverse();
			if (!validatePair(command, inverse)) {
				Log.logObject("ERROR: can't record invalid undo/redo pair: " + command);
				takeSnapshot();

			} else if (inverse == null) {
				redoStack.clear();

			} else {
				// The newest undone entry is placed at the front, which is where getRedoCommand
				// reads.
				redoStack.addFirst(inverse);
			}
		}
		assert(size() <= getMaxSize());
	}
	
	/**
	 * Removes the first command from the redo history and puts its inverse
	 * back onto the undo stack.
	 * 
	 * <br>
	 * This is a package method. Calling it out-of-sequence can cause
	 * a Command to be removed from history without it being executed or undone,
	 * which may result in the model and its file being different. Use
	 * <code>CommandInvoker.redo()</code> instead.
	 */
	synchronized void redo() {
		if (getRedoCommand() == null) {
			Log.logObject("ERROR: can't record non-existant REDO command!");
			takeSnapshot();

		} else {
			Command command = redoStack.removeFirst();
			Command inverse = command.getInverse();
			if (!validatePair(command, inverse)) {
				Log.logObject("ERROR: can't record invalid undo/redo pair: " + command);
				takeSnapshot();

			} else if (inverse == null) {
				undoStack.clear();

			} else {
				undoStack.addLast(inverse);
			}
		}
		assert(size() <= getMaxSize());
	}

	/**
	 * Returns true if a command and its inverse may be recorded: an inverse,
	 * if present, must be tracked in undo history.
	 *
	 * @param command Command must not be null.
	 * @param inverse the command's inverse, may be null.
	 *
	 * @return boolean value expressing whether or not the pair is valid.
	 *
	 * @throws IllegalArgumentException if command is null
	 */
	private boolean validatePair(Command command, Command inverse) {
		if (command == null) {
			throw new IllegalArgumentException("can't validate null command");
		}

		boolean valid = true;
		
		// If an inverse is defined and it is not undoable, it shouldn't be in history.
		if (inverse != null && !inverse.shouldTrackInUndoHistory()) {
			Log.logObject("shouldTrackInUndoHistory can't be false: " + inverse);
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Removes the oldest undo commands until the undo stack holds no more
	 * than <code>{@link #maxSize}</code> entries.
	 */
	private void trimToMax() {
		while (undoStack.size() > maxSize) {
			// remove the oldest
			undoStack.removeFirst();
		}
	}

	/**
	 * Returns the next available (undoStack.last) undo command, if one
	 * exists, or <code>null</code>.
	 * 
	 * @return the next undoable <code>Command</code> or <code>null</code>.
	 * @see CommandInvoker#undo()
	 */
    public synchronized Command getUndoCommand() {
		Command command = null;
		if (!undoStack.isEmpty()) {
			command = undoStack.getLast();
		}
		return command;
	}

	/**
	 * Returns the next available (redoStack.first) redo command, if one
	 * exists, or <code>null</code>.
	 * 
	 * @return the next redoable <code>Command</code> or <code>null</code>.
	 * @see CommandInvoker#redo()
	 */
    public synchronized Command getRedoCommand() {
		Command command = null;
		if (!redoStack.isEmpty()) {
			command = redoStack.getFirst();
		}
		return command;
	}

	/**
	 * Returns the maximum number of <code>Command</code>s that can be in the
	 * combined undo/redo history. This value is specified at construction.
	 * 
	 * @return an integer value greater than zero
	 * @post the return value is greater than zero
	 */
	public synchronized int getMaxSize() {
		assert maxSize > 0;
		return maxSize;
	}

	/**
	 * Returns the total size of the undo/redo history.
	 * 
	 * @return an integer value no greater than the value returned from
	 *         <code>getMaxSize()</code>.
	 */
	public synchronized int size() {
		return undoStack.size() + redoStack.size();
	}
	
	/**
	 * Empties the undo/redo stack, returning the previous (immutable) state at
	 * the time of invocation. The returned object can then be passed to
	 * <code>restoreSnapshot</code> to re-initialize a <code>UndoHistory</code>.
	 * 
	 * @return a <code>Object</code> to later be used to call
	 *         <code>restoreSnapshot(Object snapshot)</code>.
	 */
	public synchronized Object takeSnapshot() {
		// The copies stay immutable, so a snapshot is unaffected by later changes to the history.
		Object[] state = {
			ImmutableList.copyOf(undoStack),
			ImmutableList.copyOf(redoStack)
		};
		undoStack.clear();
		redoStack.clear();
		return state;
	}
	
	/**
	 * Restore a snapshot previously captured, clearing the 
	 * current undo/redo stack. This does NOT restore any model state.
	 * 
	 * @param snapshot a return value from takeSnapshot
	 */
	@SuppressWarnings("unchecked") // type will always work out at runtime
	public synchronized void restoreSnapshot(Object snapshot) {
		// This clears the current history first; the existing state is discarded, not merged.
		takeSnapshot();
		List<Command> undo,redo;
		// The snapshot must be the two-element array returned by takeSnapshot. Anything else fails
		// with a ClassCastException.
		undo = (List<Command>) ((Object[]) snapshot)[0];
		redo = (List<Command>) ((Object[]) snapshot)[1];
		undoStack.addAll(undo);
		redoStack.addAll(redo);
		assert(size() <= getMaxSize());
	}

}

package com.solvolia.casting;

import android.os.Bundle;

import com.solvolia.core.PLog;

import java.util.LinkedList;

/**
 * Manager for queued commands.
 */
public class QueuedCastingCommands {

    private static final String TAG = PLog.makeLogTag(QueuedCastingCommands.class);

    private LinkedList<PendingCommand> mQueue;
    private Bundle mArguments;

    public enum QueuedCommand {
        PLAY_MEDIA,
        PLAY,
        PAUSE,
        STOP,
        SEEK,
        REWIND,
        FAST_FORWARD,
        NONE
    }

    class PendingCommand {
        private QueuedCommand mCommand;
        private Bundle mArguments;

        public PendingCommand(QueuedCommand command) {
            this(command, null);
        }

        public PendingCommand(QueuedCommand command, Bundle arguments) {
            mCommand = command;
            mArguments = arguments;
        }

        public QueuedCommand getCommand() {
            return mCommand;
        }

        public Bundle getArguments() {
            return mArguments;
        }
    }

    public QueuedCastingCommands() {
        mQueue = new LinkedList<>();
    }

    /**
     * Add an incoming command to the end of the queue.
     *
     * @param command that's being queued up
     * @return true if there were no previous queued commands,
     * false otherwise
     */
    public boolean add(QueuedCommand command) {
        return add(command, null);
    }

    /**
     * Add an incoming command to the end of the queue.
     *
     * @param command   that's being queued up
     * @param arguments that may be associated with the command (like
     *                  information about media)
     * @return true if there were no previous queued commands,
     * false otherwise
     */
    public boolean add(QueuedCommand command, Bundle arguments) {
        boolean queueWasEmpty = mQueue.isEmpty();

        mQueue.addLast(new PendingCommand(command, arguments));

        return queueWasEmpty;

    }

    /**
     * Add an incoming command to the front of the queue.
     *
     * @param command   that's being queued up
     * @param arguments that may be associated with the command (like
     *                  information about media)
     * @return true if there were no previous queued commands,
     * false otherwise
     */
    public boolean addToHead(QueuedCommand command, Bundle arguments) {
        boolean queueWasEmpty = mQueue.isEmpty();

        mQueue.addFirst(new PendingCommand(command, arguments));

        return queueWasEmpty;

    }

    /**
     * Is there something in the queue?
     *
     * @return true if the queue is empty, false otherwise
     */
    public boolean isEmpty() {
        return mQueue.isEmpty();
    }

    /**
     * Retrieve the next command in the queue.  Each call to this method
     * removes the command from the queue.
     * <p/>
     * If the command that's returned contains arguments, use a separate
     * call to getArguments() to retrieve the arguments.
     *
     * @return the next command in the queue or NONE if the queue is empty
     */
    public QueuedCommand getPendingCommand() {

        PendingCommand command = mQueue.pollFirst();

        QueuedCommand queuedCommand = QueuedCommand.NONE;

        if (command != null) {

            mArguments = command.getArguments();
            queuedCommand = command.getCommand();
        }

        return queuedCommand;
    }

    /**
     * Get the arguments associated with the command most recently retrieved via
     * getPendingCommand()
     *
     * @return arguments associated with the command most recently retrieved via
     * getPendingCommand()
     */
    public Bundle getArguments() {
        return mArguments;
    }

    /**
     * Clear all pending commands from the queue.
     */
    public void purgePendingCommands() {
        mQueue.clear();
    }
}

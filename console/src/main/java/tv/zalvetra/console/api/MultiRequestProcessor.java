/*
 * Runs request callbacks at once while processing is on, and otherwise holds them in a list to
 * replay in arrival order once processing is switched back on. Changing the flag, adding,
 * replaying and clearing all lock the pending list, so a request arriving during a toggle either
 * runs or is stored before the replay. Callbacks run on the caller's thread while that lock is
 * held.
 */
package tv.zalvetra.console.api;

import java.util.LinkedList;
import java.util.List;

/** A request processor that runs requests right away while processing is enabled and queues them otherwise. */
public class MultiRequestProcessor extends RequestFactory.RequestQueueProcessor {

    /**
     * Starts true, so requests added before any call to processRequests run straight away.
     */
    private boolean processing = true;
    private final List<Runnable> pendingRequests = new LinkedList<Runnable>();

    public MultiRequestProcessor(RequestFactory requestFactory) {
        super(requestFactory);
    }

    @Override
    public boolean isProcessingRequests() {
        return processing;
    }

    @Override
    public void processRequests(boolean processRequests) {
        synchronized (pendingRequests) {
            processing = processRequests;
            if (processing) {
                processAllRequests();
            }
        }
    }

    @Override
    public void processAllRequests() {
        synchronized (pendingRequests) {
            for (Runnable cb : pendingRequests) {
                processRequest(cb);
            }
            // The list is cleared only after every stored callback has run, so if one throws, the
            // list keeps all of its callbacks.
            pendingRequests.clear();
        }
    }

    @Override
    public void addToQueue(Runnable cb) {
        synchronized (pendingRequests) {
            if (processing) {
                processRequest(cb);
            } else {
                pendingRequests.add(cb);
            }
        }
    }

    @Override
    public void clearQueue() {
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
    }

    @Override
    protected void processRequest(Runnable cb) {
        // A null callback is skipped rather than stored or run.
        if (cb != null) {
            cb.run();
        }
    }
}

/*
 * Eagerly created singleton keeping separate lists of process and new-frame listeners. Adding
 * skips a listener already present by equals, removing ignores absent ones, and the getters return
 * the live lists, so callers iterating them see later additions and removals.
 */
package com.drasarex.sdk.listener;

import java.util.ArrayList;
import java.util.List;

public class ListenerManager {
    private static ListenerManager _instance;

    static {
        _instance = new ListenerManager();
    }

    static public ListenerManager Instance(){
        return _instance;
    }

    /**
     * Package-private, so code outside this package reaches the shared instance only through
     * Instance().
     */
    ListenerManager(){

    }

    List<ProcessListener> processListeners = new ArrayList<>();
    public void addProcessListener(ProcessListener listener){
        if (!processListeners.contains(listener))
            processListeners.add(listener);
    }
    public void removeProcessListener(ProcessListener listener){
        if (processListeners.contains(listener))
            processListeners.remove(listener);
    }
    public List<ProcessListener> getProcessListeners(){
        return processListeners;
    }

    List<NewFrameListener> newFrameListeners = new ArrayList<>();
    public void addNewFrameListener(NewFrameListener listener){
        if (!newFrameListeners.contains(listener))
            newFrameListeners.add(listener);
    }
    public void removeNewFrameListener(NewFrameListener listener){
        if (newFrameListeners.contains(listener))
            newFrameListeners.remove(listener);
    }
    public List<NewFrameListener> getNewFrameListeners(){
        return newFrameListeners;
    }

}

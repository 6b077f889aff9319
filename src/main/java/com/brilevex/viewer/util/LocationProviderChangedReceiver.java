/*
 * Forwards location-provider change broadcasts to listeners held in a static list of weak
 * references, so registering a listener does not keep it alive. addListener skips an object that
 * is already registered, removeListener drops every entry for it, and onReceive calls each live
 * listener while pruning cleared references during the same pass.
 */
package com.brilevex.viewer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class LocationProviderChangedReceiver extends BroadcastReceiver{

    private static ArrayList<WeakReference<ProviderChangeListener>> listeners = new ArrayList<>();

    public interface ProviderChangeListener{
        void onProviderChanged();
    }

    public LocationProviderChangedReceiver(){
        super();
    }

    public static void addListener(ProviderChangeListener newListener){
        boolean alreadyAdded = false;
        for(WeakReference<ProviderChangeListener> listenerWeakRef : listeners ){
            ProviderChangeListener listener = listenerWeakRef.get();
            // Identity comparison, so the same object registered twice is stored once.
            if(listener==newListener){
                alreadyAdded =true;
                break;
            }
        }
        if(!alreadyAdded)
            listeners.add(new WeakReference<>(newListener));
    }

    public static void removeListener(ProviderChangeListener oldListener){
        Iterator<WeakReference<ProviderChangeListener>> it = listeners.iterator();
        while (it.hasNext()) {
            // A cleared reference returns null, so removeListener(null) also prunes collected
            // entries.
            if(it.next().get()==oldListener)
                it.remove();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored.
        if(LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())){
            Iterator<WeakReference<ProviderChangeListener>> it = listeners.iterator();
            while (it.hasNext()) {
                WeakReference<ProviderChangeListener> listenerWeakRef = it.next();
                ProviderChangeListener listener = listenerWeakRef.get();
                if(listener==null)
                    it.remove();
                else
                    listener.onProviderChanged();
            }
        }

    }
}

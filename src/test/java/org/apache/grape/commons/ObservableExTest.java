/*
 * Checks ObservableEx with three recording observers: notifications only reach them after
 * setChanged, and removeObserver and clear each call release on the observers they drop.
 */
package org.apache.grape.commons;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ObservableExTest {

    static class Recorder implements ObserverEx<Object> {
        final List<Object> events = new ArrayList<Object>();

        public void update(Object observable, Object arg) {
            events.add(arg);
        }

        public void release(ObservableEx observable) {
            events.add("released");
        }
    }

    @Test
    public void notifiesOnlyWhenChangedAndReleasesRemovedObservers() {
        ObservableEx<Recorder> observable = new ObservableEx<Recorder>();
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        Recorder c = new Recorder();
        observable.addObserver(a);
        observable.addObserver(b);
        observable.addObserver(c);
        // Before setChanged nothing is delivered, so no recorder holds "unchanged".
        observable.notifyObservers("unchanged");
        observable.setChanged(true);
        observable.notifyObservers("changed");
        observable.removeObserver(a);
        // b and c still receive a null argument here, so the changed flag stays set after the
        // previous notification.
        observable.notifyObservers();
        // clear releases b and c, leaving no observers.
        observable.clear();
        assertEquals(0, observable.count());
        assertEquals("[changed, released]", a.events.toString());
        assertEquals("[changed, null, released]", b.events.toString());
        assertEquals(b.events, c.events);
    }
}

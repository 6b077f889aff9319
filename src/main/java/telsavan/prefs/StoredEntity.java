/*
 * Serializable base for objects a PrefsStore maps to rows, carrying a settable row id.
 */
package telsavan.prefs;

import java.io.Serializable;

public abstract class StoredEntity implements Serializable {

    protected Long id;

    public void setId(Long id) {
        this.id = id;
    }

}

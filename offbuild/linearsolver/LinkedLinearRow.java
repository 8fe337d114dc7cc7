/*
 * A LinearRow whose constructor installs a LinkedRowStorage instead of the array-backed storage,
 * going through the base class's no-argument constructor.
 */
package linearsolver;

import cache.VariableCache;

import java.util.ArrayList;

public final class LinkedLinearRow extends LinearRow {
    public LinkedLinearRow(VariableCache variableCache) {
        this.constant = 0.0f;
        this.isValid = false;
        this.subject = null;
        this.rowStorage = new LinkedRowStorage(this, variableCache);
        this.variableList = new ArrayList();
    }
}

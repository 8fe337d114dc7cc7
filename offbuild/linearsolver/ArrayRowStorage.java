/*
 * Keeps the terms of one LinearRow as a singly linked list laid out in parallel arrays.
 * variableIds, constants and nextIndices share slot indices, head is the first slot, and -1 in
 * nextIndices ends the list. The list stays in ascending variable-id order, so position i in
 * valueAt and getVariable means the i-th smallest id, and every lookup walks from head in linear
 * time. addVariable sums into an existing term and drops results near zero, putValue overwrites,
 * and removeVariable unlinks a term and marks its slot with id -1 for reuse. updateFromRow
 * combines these to substitute another row into this one.
 */
package linearsolver;

import app.util.StringUtils;
import cache.VariableCache;

import java.util.Arrays;

public final class ArrayRowStorage implements RowStorage {
    public final VariableCache cache;
    /**
     * Mirrors the array length; when the arrays grow it is doubled and used as the new length.
     */
    public int capacity = 8;
    public float[] constants;
    /**
     * Set once tail has reached the last slot. From then on, new terms go into freed slots (id -1)
     * or make the arrays grow, instead of advancing tail.
     */
    public boolean isFull;
    public int[] nextIndices;
    public final LinearRow row;
    /**
     * Number of linked terms; every walk also stops after this many nodes.
     */
    public int size = 0;
    public int[] variableIds;
    /**
     * Slot of the smallest-id term, or -1 when the list is empty.
     */
    public int head = -1;
    /**
     * Before isFull, the highest slot handed out so far, so tail + 1 is the next untouched slot;
     * after isFull, the last index or the most recently freed slot.
     */
    public int tail = -1;

    public ArrayRowStorage(LinearRow linearRow, VariableCache variableCache) {
        this.row = linearRow;
        this.cache = variableCache;
        this.variableIds = new int[8];
        this.nextIndices = new int[8];
        this.constants = new float[8];
        this.isFull = false;
    }

    @Override // linearsolver.RowStorage
    public final void addVariable(SolverVariable solverVariable, float value, boolean updateRows) {
        // Coefficients within 0.001 of zero are ignored, so a near-zero term is never added.
        if (value > -0.001f && value < 0.001f) {
            return;
        }
        int current = this.head;
        LinearRow linearRow = this.row;
        // An empty list always restarts at slot 0, then advances tail unless the storage is
        // already full.
        if (current == -1) {
            this.head = 0;
            this.constants[0] = value;
            this.variableIds[0] = solverVariable.id;
            this.nextIndices[0] = -1;
            solverVariable.usageCount++;
            solverVariable.addRow(linearRow);
            this.size++;
            if (this.isFull) {
                return;
            }
            int newTail = this.tail + 1;
            this.tail = newTail;
            int[] ids = this.variableIds;
            if (newTail >= ids.length) {
                this.isFull = true;
                this.tail = ids.length - 1;
                return;
            }
            return;
        }
        int index = current;
        int previous = -1;
        // Walks the whole list. Because ids ascend, previous ends on the last node with a smaller
        // id, which is where a new term must be linked to keep the order.
        for (int count = 0; index != -1 && count < this.size; count++) {
            int id = this.variableIds[index];
            int targetId = solverVariable.id;
            if (id == targetId) {
                float newValue = this.constants[index] + value;
                // The sum is snapped to zero within ±0.001 and the term unlinked; for example,
                // adding 0.5 to -0.5004 gives -0.0004, which removes the term.
                if (newValue > -0.001f && newValue < 0.001f) {
                    newValue = 0.0f;
                }
                this.constants[index] = newValue;
                if (newValue == 0.0f) {
                    if (index == this.head) {
                        this.head = this.nextIndices[index];
                    } else {
                        this.nextIndices[previous] = this.nextIndices[index];
                    }
                    // usageCount still drops when updateRows is false; only the variable's row set
                    // is left alone then.
                    if (updateRows) {
                        solverVariable.removeRow(linearRow);
                    }
                    if (this.isFull) {
                        this.tail = index;
                    }
                    solverVariable.usageCount--;
                    this.size--;
                    return;
                }
                return;
            }
            if (id < targetId) {
                previous = index;
            }
            index = this.nextIndices[index];
        }
        // Once filled, a freed tail slot is reused before searching for another free one
        int slot = this.tail;
        if (this.isFull) {
            if (this.variableIds[slot] != -1) {
                slot = this.variableIds.length;
            }
        } else {
            slot++;
        }
        // When neither tail + 1 nor the tail slot is usable but there are fewer terms than slots,
        // the first slot marked -1 by removeVariable is taken.
        if (slot >= this.variableIds.length && this.size < this.variableIds.length) {
            for (int k = 0; k < this.variableIds.length; k++) {
                if (this.variableIds[k] == -1) {
                    slot = k;
                    break;
                }
            }
        }
        // No free slot, so all three arrays double together. With slots 0-7 used and tail 7, slot
        // 8 is chosen, capacity becomes 16, tail is set to 7 and then advanced to 8 after the
        // insert.
        if (slot >= this.variableIds.length) {
            this.capacity *= 2;
            this.isFull = false;
            this.tail = slot - 1;
            this.constants = Arrays.copyOf(this.constants, this.capacity);
            this.variableIds = Arrays.copyOf(this.variableIds, this.capacity);
            this.nextIndices = Arrays.copyOf(this.nextIndices, this.capacity);
        }
        this.variableIds[slot] = solverVariable.id;
        this.constants[slot] = value;
        // Links the new slot after the last smaller id, or at the head when every existing id is
        // larger.
        if (previous != -1) {
            int[] next = this.nextIndices;
            next[slot] = next[previous];
            next[previous] = slot;
        } else {
            this.nextIndices[slot] = this.head;
            this.head = slot;
        }
        solverVariable.usageCount++;
        solverVariable.addRow(linearRow);
        this.size++;
        if (!this.isFull) {
            this.tail++;
        }
        // tail stepping past the end marks the storage full and pins tail to the last index.
        if (this.tail >= this.variableIds.length) {
            this.isFull = true;
            this.tail = this.variableIds.length - 1;
        }
    }

    @Override // linearsolver.RowStorage
    public final float valueAt(int position) {
        // Position counts nodes in list order, so the cost is linear; a position past the end
        // reads as 0.
        int index = this.head;
        for (int count = 0; index != -1 && count < this.size; count++) {
            if (count == position) {
                return this.constants[index];
            }
            index = this.nextIndices[index];
        }
        return 0.0f;
    }

    @Override // linearsolver.RowStorage
    public final SolverVariable getVariable(int position) {
        // Maps the stored id back to its variable through the cache's variables array; a position
        // past the end gives null.
        int index = this.head;
        for (int count = 0; index != -1 && count < this.size; count++) {
            if (count == position) {
                return ((SolverVariable[]) this.cache.variables)[this.variableIds[index]];
            }
            index = this.nextIndices[index];
        }
        return null;
    }

    @Override // linearsolver.RowStorage
    public final boolean contains(SolverVariable solverVariable) {
        int index = this.head;
        if (index == -1) {
            return false;
        }
        for (int count = 0; index != -1 && count < this.size; count++) {
            if (this.variableIds[index] == solverVariable.id) {
                return true;
            }
            index = this.nextIndices[index];
        }
        return false;
    }

    @Override // linearsolver.RowStorage
    public final void clear() {
        // Detaches this row from each listed variable that the cache still holds, then empties the
        // list. usageCount is not lowered here, and slot contents are left in place.
        int index = this.head;
        for (int count = 0; index != -1 && count < this.size; count++) {
            SolverVariable solverVariable = ((SolverVariable[]) this.cache.variables)[this.variableIds[index]];
            if (solverVariable != null) {
                solverVariable.removeRow(this.row);
            }
            index = this.nextIndices[index];
        }
        this.head = -1;
        this.tail = -1;
        this.isFull = false;
        this.size = 0;
    }

    @Override // linearsolver.RowStorage
    public final void putValue(SolverVariable solverVariable, float value) {
        // An exact zero removes the term. Unlike addVariable, small nonzero values are stored as
        // given.
        if (value == 0.0f) {
            removeVariable(solverVariable, true);
            return;
        }
        int current = this.head;
        LinearRow linearRow = this.row;
        if (current == -1) {
            this.head = 0;
            this.constants[0] = value;
            this.variableIds[0] = solverVariable.id;
            this.nextIndices[0] = -1;
            solverVariable.usageCount++;
            solverVariable.addRow(linearRow);
            this.size++;
            if (this.isFull) {
                return;
            }
            int newTail = this.tail + 1;
            this.tail = newTail;
            int[] ids = this.variableIds;
            if (newTail >= ids.length) {
                this.isFull = true;
                this.tail = ids.length - 1;
                return;
            }
            return;
        }
        int index = current;
        int previous = -1;
        for (int count = 0; index != -1 && count < this.size; count++) {
            int id = this.variableIds[index];
            int targetId = solverVariable.id;
            // An existing term is overwritten, not summed, and keeps its slot and link.
            if (id == targetId) {
                this.constants[index] = value;
                return;
            }
            if (id < targetId) {
                previous = index;
            }
            index = this.nextIndices[index];
        }
        int slot = this.tail;
        if (this.isFull) {
            if (this.variableIds[slot] != -1) {
                slot = this.variableIds.length;
            }
        } else {
            slot++;
        }
        if (slot >= this.variableIds.length && this.size < this.variableIds.length) {
            for (int k = 0; k < this.variableIds.length; k++) {
                if (this.variableIds[k] == -1) {
                    slot = k;
                    break;
                }
            }
        }
        if (slot >= this.variableIds.length) {
            this.capacity *= 2;
            this.isFull = false;
            this.tail = slot - 1;
            this.constants = Arrays.copyOf(this.constants, this.capacity);
            this.variableIds = Arrays.copyOf(this.variableIds, this.capacity);
            this.nextIndices = Arrays.copyOf(this.nextIndices, this.capacity);
        }
        this.variableIds[slot] = solverVariable.id;
        this.constants[slot] = value;
        if (previous != -1) {
            int[] next = this.nextIndices;
            next[slot] = next[previous];
            next[previous] = slot;
        } else {
            this.nextIndices[slot] = this.head;
            this.head = slot;
        }
        solverVariable.usageCount++;
        solverVariable.addRow(linearRow);
        this.size++;
        if (!this.isFull) {
            this.tail++;
        }
        // Unlike addVariable, putValue also marks the storage full once every slot holds a term.
        if (this.size >= this.variableIds.length) {
            this.isFull = true;
        }
        if (this.tail >= this.variableIds.length) {
            this.isFull = true;
            this.tail = this.variableIds.length - 1;
        }
    }

    @Override // linearsolver.RowStorage
    public final void divideByAmount(float amount) {
        // Divides each stored coefficient in place; the row's constant is left to the caller.
        // Float division by zero gives infinities or NaN rather than an exception.
        int index = this.head;
        for (int count = 0; index != -1 && count < this.size; count++) {
            float[] values = this.constants;
            values[index] = values[index] / amount;
            index = this.nextIndices[index];
        }
    }

    @Override // linearsolver.RowStorage
    public final float getValue(SolverVariable solverVariable) {
        // A variable not in the list reads as coefficient 0.
        int index = this.head;
        for (int count = 0; index != -1 && count < this.size; count++) {
            if (this.variableIds[index] == solverVariable.id) {
                return this.constants[index];
            }
            index = this.nextIndices[index];
        }
        return 0.0f;
    }

    @Override // linearsolver.RowStorage
    public final int getSize() {
        return this.size;
    }

    @Override // linearsolver.RowStorage
    public final void negate() {
        int index = this.head;
        for (int count = 0; index != -1 && count < this.size; count++) {
            float[] values = this.constants;
            values[index] = values[index] * (-1.0f);
            index = this.nextIndices[index];
        }
    }

    @Override // linearsolver.RowStorage
    public final float removeVariable(SolverVariable solverVariable, boolean updateRows) {
        // Returns the removed coefficient, which stays readable in constants after unlinking, or 0
        // when the variable is absent. The slot's id becomes -1 so the slot search in addVariable
        // and putValue can reuse it.
        int index = this.head;
        int next = -1;
        int previous = -1;
        for (int count = 0; index != -1 && count < this.size; count++) {
            if (this.variableIds[index] == solverVariable.id) {
                if (index == this.head) {
                    this.head = this.nextIndices[index];
                } else {
                    this.nextIndices[previous] = this.nextIndices[index];
                }
                if (updateRows) {
                    solverVariable.removeRow(this.row);
                }
                solverVariable.usageCount--;
                this.size--;
                this.variableIds[index] = -1;
                // When full, the freed slot becomes tail; the next insert takes it first because
                // its id is now -1.
                if (this.isFull) {
                    this.tail = index;
                }
                return this.constants[index];
            }
            next = this.nextIndices[index];
            previous = index;
            index = next;
        }
        return 0.0f;
    }

    @Override // linearsolver.RowStorage
    public final float updateFromRow(LinearRow linearRow, boolean updateRows) {
        // Replaces linearRow's subject by its definition. With this row holding 2x + y and
        // linearRow defining x as 3z - y, the factor is 2, x is removed, then 6z and -2y are added
        // and merge to 6z - y. The factor is returned so the caller can scale the constant too.
        float value = getValue(linearRow.subject);
        removeVariable(linearRow.subject, updateRows);
        RowStorage rowStorage = linearRow.rowStorage;
        int count = rowStorage.getSize();
        for (int i = 0; i < count; i++) {
            SolverVariable variable = rowStorage.getVariable(i);
            addVariable(variable, rowStorage.getValue(variable) * value, updateRows);
        }
        return value;
    }

    @Override // java.lang.Object
    public final String toString() {
        String str = "";
        int index = this.head;
        for (int count = 0; index != -1 && count < this.size; count++) {
            String prefix = StringUtils.append(str, " -> ");
            float value = this.constants[index];
            StringBuilder sb = new StringBuilder();
            sb.append(prefix);
            sb.append(value);
            sb.append(" : ");
            SolverVariable solverVariable = ((SolverVariable[]) this.cache.variables)[this.variableIds[index]];
            str = sb.toString() + solverVariable;
            index = this.nextIndices[index];
        }
        return str;
    }
}

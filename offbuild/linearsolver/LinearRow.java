/*
 * Represents one solver row read as subject = constant + Σ coefficient·variable, with the terms
 * held in a RowStorage (array-based unless a subclass installs another). The create methods fill a
 * fresh row from three variables and a margin, and setKey rearranges the row to solve for a chosen
 * variable. substituteRow and substituteVariable eliminate a variable using another row's
 * definition or a known value, and adjust constant alongside the stored terms. pickPivot chooses a
 * negative-coefficient variable to solve for.
 */
package linearsolver;

import app.util.StringUtils;
import cache.VariableCache;

import java.util.ArrayList;

public class LinearRow {
    public float constant;
    public boolean isValid;
    public SolverVariable subject;
    public RowStorage rowStorage;
    public ArrayList variableList;

    public LinearRow(VariableCache variableCache) {
        this.subject = null;
        this.constant = 0.0f;
        this.variableList = new ArrayList();
        this.isValid = false;
        this.rowStorage = new ArrayRowStorage(this, variableCache);
    }

    /**
     * Creates two fresh error variables of the given strength, one with coefficient +1 and one
     * with -1.
     */
    public final void addSingleError(LinearSystem linearSystem, int strength) {
        this.rowStorage.putValue(linearSystem.createErrorVariable(strength), 1.0f);
        this.rowStorage.putValue(linearSystem.createErrorVariable(strength), -1.0f);
    }

    public final void createRowGreaterThan(SolverVariable solverVariable, SolverVariable solverVariable2, SolverVariable solverVariable3, int margin) {
        // A negative margin is stored as its absolute value with all three signs flipped; margin
        // -5 gives constant 5 and coefficients +1, -1, -1. A zero margin leaves constant as it
        // was.
        boolean inverse = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                inverse = true;
            }
            this.constant = margin;
        }
        if (!inverse) {
            this.rowStorage.putValue(solverVariable, -1.0f);
            this.rowStorage.putValue(solverVariable2, 1.0f);
            this.rowStorage.putValue(solverVariable3, 1.0f);
            return;
        }
        this.rowStorage.putValue(solverVariable, 1.0f);
        this.rowStorage.putValue(solverVariable2, -1.0f);
        this.rowStorage.putValue(solverVariable3, -1.0f);
    }

    public final void createRowLowerThan(SolverVariable solverVariable, SolverVariable solverVariable2, SolverVariable solverVariable3, int margin) {
        // Same margin handling as createRowGreaterThan, but the third variable takes the sign
        // opposite to the second: -1, +1, -1, or +1, -1, +1 for a negative margin.
        boolean inverse = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                inverse = true;
            }
            this.constant = margin;
        }
        if (!inverse) {
            this.rowStorage.putValue(solverVariable, -1.0f);
            this.rowStorage.putValue(solverVariable2, 1.0f);
            this.rowStorage.putValue(solverVariable3, -1.0f);
            return;
        }
        this.rowStorage.putValue(solverVariable, 1.0f);
        this.rowStorage.putValue(solverVariable2, -1.0f);
        this.rowStorage.putValue(solverVariable3, 1.0f);
    }

    public SolverVariable pickPivot(boolean[] excluded) {
        return pickPivotCandidate(excluded, null);
    }

    // Picks the slack or error variable with the most negative coefficient
    public final SolverVariable pickPivotCandidate(boolean[] excluded, SolverVariable skip) {
        // excluded is indexed by variable id, and null allows all ids. Returns null when no
        // qualifying coefficient is below 0, and the strict comparison keeps the first of equal
        // minima. Each valueAt and getVariable call walks from the list head.
        int size = this.rowStorage.getSize();
        SolverVariable candidate = null;
        float minValue = 0.0f;
        for (int i = 0; i < size; i++) {
            float valueAt = this.rowStorage.valueAt(i);
            if (valueAt < 0.0f) {
                SolverVariable variable = this.rowStorage.getVariable(i);
                if ((excluded == null || !excluded[variable.id]) && variable != skip && ((variable.type == 3 || variable.type == 4) && valueAt < minValue)) {
                    candidate = variable;
                    minValue = valueAt;
                }
            }
        }
        return candidate;
    }

    public final void setKey(SolverVariable solverVariable) {
        SolverVariable previousSubject = this.subject;
        // A previous subject goes back into the terms with coefficient -1, turning subject = …
        // into 0 = -subject + ….
        if (previousSubject != null) {
            this.rowStorage.putValue(previousSubject, -1.0f);
            this.subject = null;
        }
        // The new subject's coefficient is negated and used as the divisor. From 0 = 4 - 2x + y,
        // setKey(x) removes -2, divides by 2, and leaves x = 2 + 0.5y. A factor of exactly 1 skips
        // the division; a variable absent from the row gives a zero factor and infinite or NaN
        // results.
        float removeVariable = this.rowStorage.removeVariable(solverVariable, true) * (-1.0f);
        this.subject = solverVariable;
        if (removeVariable == 1.0f) {
            return;
        }
        this.constant /= removeVariable;
        this.rowStorage.divideByAmount(removeVariable);
    }

    public final void substituteVariable(SolverVariable solverVariable, boolean updateRows) {
        // Only active variables are folded in, as constant += value·coefficient; for example,
        // coefficient 3 and value 2 add 6. An absent variable has coefficient 0, so constant is
        // unchanged.
        if (solverVariable.isActive) {
            float value = this.rowStorage.getValue(solverVariable);
            this.constant = (solverVariable.value * value) + this.constant;
            this.rowStorage.removeVariable(solverVariable, updateRows);
            if (updateRows) {
                solverVariable.removeRow(this);
            }
        }
    }

    public String toString() {
        // Prints the subject (or 0), then the constant if nonzero, then signed terms, writing unit
        // coefficients without a number. Zero coefficients and null variables are skipped, and 0.0
        // is appended when nothing followed the equals sign.
        String str = this.subject == null ? "0" : "" + this.subject;
        String append = StringUtils.append(str, " = ");
        float constantValue = this.constant;
        boolean hasTerms = false;
        if (constantValue != 0.0f) {
            append = append + this.constant;
            hasTerms = true;
        }
        int size = this.rowStorage.getSize();
        for (int i = 0; i < size; i++) {
            SolverVariable variable = this.rowStorage.getVariable(i);
            if (variable != null) {
                float valueAt = this.rowStorage.valueAt(i);
                if (valueAt != 0.0f) {
                    String variableName = variable.toString();
                    if (!hasTerms) {
                        if (valueAt < 0.0f) {
                            append = StringUtils.append(append, "- ");
                            valueAt *= -1.0f;
                        }
                    } else if (valueAt > 0.0f) {
                        append = StringUtils.append(append, " + ");
                    } else {
                        append = StringUtils.append(append, " - ");
                        valueAt *= -1.0f;
                    }
                    if (valueAt == 1.0f) {
                        append = StringUtils.append(append, variableName);
                    } else {
                        append = append + valueAt + " " + variableName;
                    }
                    hasTerms = true;
                }
            }
        }
        return !hasTerms ? StringUtils.append(append, "0.0") : append;
    }

    public void substituteRow(LinearRow linearRow, boolean updateRows) {
        // The factor returned by updateFromRow also scales the other row's constant: for 2x + y
        // with x = 1 + 3z - y, the constant gains 2.
        float updateFromRow = this.rowStorage.updateFromRow(linearRow, updateRows);
        this.constant = (linearRow.constant * updateFromRow) + this.constant;
        if (updateRows) {
            linearRow.subject.removeRow(this);
        }
    }

    /**
     * Leaves every field at its default, with no storage; LinkedLinearRow relies on this
     * constructor and sets the fields itself.
     */
    public LinearRow() {
    }
}

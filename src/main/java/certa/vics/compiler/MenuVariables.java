/*
 * Collects the variables used by menu items into four sets ordered by AlphanumComparator. It turns
 * a variable's rank in its set into the register number or visibility index written into compiled
 * items. A variable's number depends on every element ordered before it, so numbers are stable
 * only after all addVar calls and optimizeVars.
 */
package certa.vics.compiler;

import certa.vics.AlphanumComparator;

import java.util.TreeSet;

public class MenuVariables {
  public final TreeSet<Variable> boolVars1 = new TreeSet<Variable>(new AlphanumComparator());
  public final TreeSet<Variable> boolVars2 = new TreeSet<Variable>(new AlphanumComparator());
  public final TreeSet<Variable> intVars = new TreeSet<Variable>(new AlphanumComparator());
  public final TreeSet<Variable> floatVars = new TreeSet<Variable>(new AlphanumComparator());

  public void clear() {
    boolVars1.clear();
    boolVars2.clear();
    intVars.clear();
    floatVars.clear();
  }

  /** Adds variable */
  public void addVar(Variable var, boolean isVisible) {
    // Visibility booleans go to boolVars1 and other booleans to boolVars2; types other than bool,
    // int and float are not stored.
    if (var.type == Variable.TYPE_BOOL) {
      if (isVisible)
        boolVars1.add(var);
      else
        boolVars2.add(var);
    } else if (var.type == Variable.TYPE_INT)
      intVars.add(var);
    else if (var.type == Variable.TYPE_FLOAT)
      floatVars.add(var);
  }

  /** Removes duplicates */
  public void optimizeVars() {
    // A boolean held in both sets keeps only its boolVars1 place, and the boolVars2 ranks shrink
    // to match.
    boolVars2.removeAll(boolVars1);
  }

  /** Returns variable index for Items table */
  public int getVarRegNumber(Variable var) {
    if (var.type == Variable.TYPE_BOOL) {
      // headSet(var).size() counts the elements before var. With boolVars1 {A, B} and boolVars2
      // {C}, B gets 10001 and C gets 10002.
      if (boolVars1.contains(var))
        return 10000 + boolVars1.headSet(var).size(); 
      else if (boolVars2.contains(var))
        return 10000 + boolVars1.size() + boolVars2.headSet(var).size(); 
      else
        return 0;
    } else if (var.type == Variable.TYPE_INT) {
      if (intVars.contains(var))
        return 10000 + intVars.headSet(var).size();
      else
        return 0;
    } else if (var.type == Variable.TYPE_FLOAT) {
      if (floatVars.contains(var))
        return 20000 + 2 * floatVars.headSet(var).size();
      else
        return 0;
    } else
      return 0;
  }

  /** Returns variable index for visibility property of menu items */
  public int getVisibilityVarIndex(Variable var) {
    // Return 0xFF when there is no visibility variable
    if (var == null || var.type != Variable.TYPE_BOOL || !boolVars1.contains(var))
      return 0xFF;

    // Zero-based rank in boolVars1, the same order that gives boolean registers their 10000-based
    // numbers.
    return boolVars1.headSet(var).size();
  }

}

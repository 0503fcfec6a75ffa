// Variable substitution handed to scripts by zero.groovy.bindings.VariableSubstitutionUtilsBindings.

/** value with each ${name} replaced by the variable's value; unknown names stay as they are. */
def substituteVariable(value, variables) {
    value?.toString()?.replaceAll(/\$\{([^}]+)\}/) { all, name ->
        variables?.containsKey(name) ? String.valueOf(variables[name]) : all
    }
}

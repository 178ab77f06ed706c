package runtime

import reflect.DeclarationContainer

/**
 * Represents a container of declarations which are accessible via Java reflection, particularly the [Class].
 */
interface ClassBasedDeclarationContainer : DeclarationContainer {
    /**
     * Returns the Java [Class] instance corresponding to this declaration container.
     */
    val jClass: Class<*>
}

/*
 * Wraps a Java class as a declaration container whose equality and hash depend only on that class,
 * not on moduleName.
 */
package runtime

private class ClassReference(
    override val jClass: Class<*>,
    private val moduleName: String
): ClassBasedDeclarationContainer {

    override fun equals(other: Any?): Boolean = other is ClassReference && jClass == other.jClass
    override fun hashCode(): Int = jClass.hashCode()
    override fun toString(): String = jClass.toString() + " (Kotlin reflection is not available)"
}

/*
 * Declares no members; implementing it adds nothing but the type.
 */
package reflect

interface DeclarationContainer

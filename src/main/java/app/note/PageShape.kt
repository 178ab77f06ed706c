/*
 * Bundles a page, its shape matrix and an index into one value.
 */
package app.note

import com.obtenor.paint.core.Page
import com.obtenor.paint.core.ShapeMatrix

class PageShape(val page: Page,
                val sm: ShapeMatrix,
                val index: Int
)

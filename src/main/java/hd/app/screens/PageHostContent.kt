/*
 * Renders a stack entry by passing its page to the content lambda.
 */
package hd.app.screens

import androidx.compose.runtime.Composable

@Composable
fun PageHostContent(
    content: @Composable (page: Any) -> Unit,
    entry: PageStack.Entry<out Any>,
) {
    content(entry.page)
}

/*
 * Lets a chip composable fill the loading slot of a subcomposed async image, ignoring the scope
 * and the loading state.
 */
package link.proleech.android

import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/** Shows the chip while the favicon loads. */
class HostFaviconLoading(private val chip: @Composable () -> Unit) {
    @Composable operator fun invoke(scope: SubcomposeAsyncImageScope, state: AsyncImagePainter.State.Loading) {
        chip()
    }
}

package link.proleech.android

import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/** Shows the chip when the favicon fails to load. */
class HostFaviconError(private val chip: @Composable () -> Unit) {
    /**
     * A failed load shows the same chip as loading does.
     */
    @Composable operator fun invoke(scope: SubcomposeAsyncImageScope, state: AsyncImagePainter.State.Error) {
        chip()
    }
}

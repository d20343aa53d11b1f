package ru.quadetix.client.ui

import java.util.Locale

import ru.quadetix.client.core.RadioLink
import ru.quadetix.client.core.RouterNode

/** Текст для одного канала связи узла: подпись маршрутизатора на другом конце канала и либо
 *  задержка в мс, либо метрика канала. */
internal class RouterLinkLabel(
    private val node: RouterNode,
    private val ui: MainActivity.NetworkUi,
) : (RadioLink) -> CharSequence {
    override fun invoke(l: RadioLink): CharSequence {
        // The link is labelled from node's side, so the other end is whichever endpoint is not
        // node.
        val other = if(l.from == node.num) l.to else l.from
        // RTT показывается только если он больше нуля, иначе выводится метрика.
        val rtt = l.rtt?.takeIf { it > 0.0 }
        // For example, rtt 12.34 gives "12.3 мс". Locale.ROOT keeps the dot as the separator.
        val value = if (rtt != null) "%.1f мс".format(Locale.ROOT, rtt) else
            l.metric.toString()
        val snapshot = ui.view.snapshot
        // Without a snapshot or a known router, this falls back to "R" plus the number, e.g. R7.
        val label = snapshot?.router(other)?.label ?: "R$other"
        return "$label $value"
    }
}
